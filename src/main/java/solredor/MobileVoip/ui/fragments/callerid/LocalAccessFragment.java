/*
 * Runs a multi-page local-access setup wizard on a ViewFlipper, whose pages are switched through
 * the static StepNavigator. onCreateView inflates the layout, registers the flipper with
 * StepNavigator and wires each page's buttons to showStep calls. onResume refreshes the receiver
 * row, the SIM and network country names and the intro text each time the fragment comes back. The
 * phone-number page saves the entered number through callEventHandler, and finishWizard marks the
 * wizard complete, may request a call to the receiver (asking for CALL_PHONE first on Android 6+),
 * then pops the back stack. Because StepNavigator keeps the flipper in a static field, only one
 * wizard's pages can be driven at a time.
 */
package solredor.MobileVoip.ui.fragments.callerid;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import solredor.MobileVoip.account.AppUserControlListener;
import solredor.MobileVoip.account.ConfigStorage;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipJumper.R;

import java.security.InvalidParameterException;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;

public class LocalAccessFragment extends BaseFragment {

    Button getStartedButton;
    TextView moreInfoText;
    ViewFlipper flipper;

    Button backButton;
    Button previousF3Button;
    Button nextF3Button;
    Button previousF4Button;
    Button nextF4Button;
    Button previousF5Button;
    Button nextF5Button;
    Button finishButton;

    ImageView explainedImage;
    TextView descriptionText;

    EditText phoneNumberEdit;

    RelativeLayout headerF1Layout;
    RelativeLayout headerF2Layout;
    RelativeLayout headerF3Layout;
    RelativeLayout headerF4Layout;
    RelativeLayout headerF5Layout;
    RelativeLayout headerF6Layout;
    Button previousF6Button;

    TextView simCountryText;
    TextView callingCountryText;
    TextView howDescriptionText;

    ImageView callImage;
    TextView receiverLabel;
    TextView receiverValue;
    TextView phoneNumberValue;
    TextView simCountryValue;
    TextView callCountryValue;
    /**
     * Boxed flag, set to false on every onResume and to true once a SIM number has been filled in
     * or offered, so prefillPhoneNumber shows the "use SIM number" dialog at most once per resume.
     */
    Boolean hasAutoFilledNumber;

    View rootView;

    /**
     * Makes sure an arguments bundle always exists, because onResume, finishWizard and
     * callReceiver read the "phonenumber" and "name" entries from getArguments().
     */
    public LocalAccessFragment() {
        if (getArguments() == null) {
            Bundle arguments = new Bundle();
            setArguments(arguments);
        }
    }

    /**
     * Single layout inflated by onCreateView; it must contain every page and view id looked up
     * there.
     */
    public static int getLayoutIds()
    {
        return R.layout.fragment_localaccess_wizard;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutIds(), container, false);

        flipper = (ViewFlipper) rootView.findViewById(R.id.layout_local_access_view_flipper);

        // Must run before any button handler calls StepNavigator.showStep, which dereferences the
        // static flipper without a null check.
        StepNavigator.setFlipper(flipper);

        Drawable arrowBack = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_arrow_back_white_36dp);
        arrowBack.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        Drawable arrowForward = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_arrow_forward_white_36dp);
        arrowForward.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        //Explained text
        descriptionText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_what_description_f2);
        String appName = getApp().getAppName();
        // The resource string is a format pattern whose argument is the app name, e.g. a "%s"
        // placeholder is replaced by getAppName().
        String finalText = String.format(getResources().getString(R.string.LayoutLocalAccess_MoreInfoExplained), appName);
        descriptionText.setText(finalText);

        //Standard image
        explainedImage = (ImageView) rootView.findViewById(R.id.layout_local_access_image_view_explained_f2);
        explainedImage.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));

        headerF1Layout = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f1);
        headerF2Layout = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f2);
        headerF3Layout = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f3);
        headerF4Layout = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f4);
        headerF5Layout = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f5);
        headerF6Layout = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f6);

        getStartedButton = (Button) rootView.findViewById(R.id.layout_local_access_button_get_started_f1);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The wizard starts only when performAction accepts the LocalAccess action; on
                // false the click does nothing here.
                if (getApp().userAccountHandler.performAction(AppUserControlListener.AccountAction.LocalAccess)) {

                    mTracker.trackEvent(
                            getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessStart),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L
                    );
                    // Start wizard
                    prefillPhoneNumber();
                    StepNavigator.showStep(StepNavigator.Step.LocalAccessSetupStep1);
                }
            }
        });

        moreInfoText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_more_information_f1);
        moreInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTracker.trackEvent(
                        getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessMoreInfo),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L
                );
                // Jumps to the explanation page (index 1); its back button returns to the intro
                // page.
                StepNavigator.showStep(StepNavigator.Step.LocalAccessExplained);
            }
        });

        backButton = (Button) rootView.findViewById(R.id.layout_local_access_button_back_f2);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StepNavigator.showStep(StepNavigator.Step.LocalAccessSetupIntro);
            }
        });

        previousF3Button = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f3);
        previousF3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StepNavigator.showStep(StepNavigator.Step.LocalAccessSetupIntro);
            }
        });

        nextF3Button = (Button) rootView.findViewById(R.id.layout_local_access_button_next_f3);
        nextF3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validate phone number
                if (validatePhoneNumber()) {
                    StepNavigator.showStep(StepNavigator.Step.LocalAccessSetupStep2);
                }
            }
        });

        phoneNumberEdit = (EditText) rootView.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3);
        phoneNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // While the field has focus the window pans instead of resizing so the field stays
                // visible above the keyboard; losing focus restores the unspecified mode and hides
                // the keyboard.
                if (hasFocus) {
                    getActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(phoneNumberEdit, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    getActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(phoneNumberEdit.getWindowToken(), 0);
                }
            }
        });

        previousF4Button = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f4);
        previousF4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-running prefill here overwrites the field with the stored own number, which
                // is the value validatePhoneNumber saved when this step was left, so the user sees
                // what they entered.
                prefillPhoneNumber();
                StepNavigator.showStep(StepNavigator.Step.LocalAccessSetupStep1);
            }
        });

        nextF4Button = (Button) rootView.findViewById(R.id.layout_local_access_button_next_f4);
        nextF4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps 2 and 3 only show the SIM and calling country; they have no input to
                // validate before moving on.
                StepNavigator.showStep(StepNavigator.Step.LocalAccessSetupStep3);
            }
        });

        simCountryText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_simcard_country_f4);

        previousF5Button = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f5);
        previousF5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StepNavigator.showStep(StepNavigator.Step.LocalAccessSetupStep2);
            }
        });

        nextF5Button = (Button) rootView.findViewById(R.id.layout_local_access_button_next_f5);
        nextF5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                StepNavigator.showStep(StepNavigator.Step.LocalAccessSetupStep4);
            }
        });

        callingCountryText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_calling_country_f5);

        previousF6Button = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f6);
        previousF6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StepNavigator.showStep(StepNavigator.Step.LocalAccessSetupStep3);
            }
        });

        finishButton = (Button) rootView.findViewById(R.id.layout_local_access_button_finish_f5);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing true asks finishWizard to call the receiver, but that call happens only
                // when onResume filled in a non-empty receiver number.
                finishWizard(true);
            }
        });

        callImage = (ImageView) rootView.findViewById(R.id.layout_local_access_image_view_call_f6);
        // The call image is visible only when a "phonenumber" argument was supplied (see
        // onResume), and it finishes the wizard the same way the finish button does.
        callImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWizard(true);
            }
        });

        receiverLabel = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_receiver_f6);
        receiverValue = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_receiver_value_f6);
        phoneNumberValue = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_phonenumber_value_f6);
        simCountryValue = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_simcountry_value_f6);
        callCountryValue = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_callcountry_value_f6);

        howDescriptionText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_how_description_f1);

        return rootView;
    }

    /**
     * Runs side effects in a fixed order: hide the keyboard, show the thank-you message, mark the
     * wizard complete and track the event. Only then may it place the call and remove the
     * fragment. When CALL_PHONE still has to be requested it returns before popping the back
     * stack, leaving the fragment in place; calling it again repeats the message, completion flag
     * and tracking event.
     */
    void finishWizard(boolean showCallRecipientNumber) {

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(phoneNumberEdit.getWindowToken(), 0);

        getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.LocalAccessActivity_ThankLocalAccessWizard), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
        getApp().callEventHandler.setWizardCompleted();

        mTracker.trackEvent(
                getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess),
                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessEndWizard),
                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                1L
        );


        // An empty receiver text means no "phonenumber" argument was given, so the wizard just
        // closes without attempting a call.
        if (showCallRecipientNumber && !receiverValue.getText().toString().isEmpty()) {
            boolean weNeedPermission = false;
            BaseActivity ba = getBaseActivity();

            //Handle Android 6.0 RuntimePermission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ba != null) {
                int results = ActivityCompat.checkSelfPermission(ba, Manifest.permission.CALL_PHONE);

                if (results == PackageManager.PERMISSION_DENIED) {
                    // We don't have the permission, so ask for it
                    Log2.logDebug("PERMISSION", "[" + this.getClass().getName() + "] wizardFinished() -> We've not been granted the CALL_PHONE permission  -> requestPermissions()");
                    weNeedPermission = true;
                    // Records this fragment on the activity before requesting the permission with
                    // request code 7, so the activity's permission result handling can reach this
                    // fragment.
                    ba.currentFragment = this;
                    ActivityCompat.requestPermissions(ba, new String[]{Manifest.permission.CALL_PHONE},
                            7);
                }
            }
            if (!weNeedPermission) {
                // The receiver number comes from the view's text and the display name from the
                // "name" argument, which may be absent in the bundle.
                getApp().callEventHandler.requestLocalAccessCall(getBaseActivity(), receiverValue.getText().toString(), getArguments().getString("name"));
            } else {
                return;
            }
        }

        Log2.logInfo("FRAGMENT", String.format(Locale.US, "Removing LocalAccessFragment with tag %s", getFragmentTag()));

        // Reached after the call request or when no call was wanted; removes the wizard through
        // the activity's tag-based back-stack pop.
        getBaseActivity().popBackStackToTag(new String[]{getFragmentTag()});
    }

    /**
     * Accepts any input longer than two characters, with no format check: "123" passes while "12"
     * shows the toast and keeps the user on the page. On success it stores the number as the own
     * number and copies it to the overview page.
     */
    boolean validatePhoneNumber() {

        if (phoneNumberEdit.getText().length() > 2) {

            getApp().callEventHandler.setOwnNumber(phoneNumberEdit.getText().toString());
            phoneNumberValue.setText(phoneNumberEdit.getText());
            return true;
        } else {
            Toast.makeText(getActivity().getApplicationContext(), R.string.LocalAccessActivity_AskForValidPhoneNumberWizard, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Chooses what to put in the number field. A stored own number longer than one character wins;
     * if the SIM reports a different number, a one-time dialog offers to replace it. With no
     * usable stored number, the SIM number is filled in silently. Any exception is caught and only
     * logged, leaving the field as it was.
     */
    protected void prefillPhoneNumber() {
        try {
            String phoneNumberFromSim = null;

            //Handle Android 6.0 RuntimePermission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getBaseActivity() != null) {
                int results = ActivityCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_PHONE_STATE);
                if (results == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tMgr = (TelephonyManager) getBaseActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    phoneNumberFromSim = tMgr.getLine1Number();
                }
            }

            String phoneNumberFromApp = getApp().callEventHandler.getOwnNumber();

            // A one-character stored number counts as no number, so control falls to the SIM
            // branch.
            if (phoneNumberFromApp.length() > 1) {

                phoneNumberEdit.setText(getApp().callEventHandler.getOwnNumber());

                // If the SIM reports a number that differs from the stored one, ask which to use
                if (phoneNumberFromSim != null && phoneNumberFromSim.length() > 0 && getApp().callEventHandler.getOwnNumber().compareTo(phoneNumberFromSim) != 0 && !hasAutoFilledNumber) {
                    hasAutoFilledNumber = true;

                    // Copied into a final local so the anonymous dialog listener can capture it.
                    final String number = phoneNumberFromSim;
                    getApp().userAccountHandler.showDialog(
                            getResources().getString(R.string.LocalAccessActivity_UseSimPhoneNumber),
                            String.format(Locale.US, getResources().getString(R.string.LocalAccessActivity_HelpText), phoneNumberFromSim),
                            new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextYes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    phoneNumberEdit.setText(number);
                                }
                            }),
                            new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextNo), null)
                    );
                }
            } else {
                if (phoneNumberFromSim != null && phoneNumberFromSim.length() > 0) {
                    // Marks the SIM number as used so a later prefill in the same resume will not
                    // offer it again in a dialog.
                    hasAutoFilledNumber = true;
                    phoneNumberEdit.setText(phoneNumberFromSim);
                }
            }
        } catch (Throwable ex) {
            Log2.logDebug("FRAGMENT", "Unable to get phone number, error: " + ex.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resetting here lets the SIM-number dialog appear again after the fragment is resumed.
        hasAutoFilledNumber = false;

        Bundle bundle = getArguments();
        // The "phonenumber" argument decides whether the receiver row and call image appear.
        // Without it the receiver text is cleared to "", which finishWizard treats as "no call".
        if (bundle != null && bundle.getString("phonenumber") != null) {
            receiverValue.setText(bundle.getString("phonenumber"));
            receiverValue.setVisibility(View.VISIBLE);
            callImage.setVisibility(View.VISIBLE);
            receiverLabel.setVisibility(View.VISIBLE);
        } else {
            receiverValue.setText("");
            receiverValue.setVisibility(View.GONE);
            callImage.setVisibility(View.GONE);
            receiverLabel.setVisibility(View.GONE);
        }

        TelephonyManager tm = (TelephonyManager) getBaseActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM's ISO country code is looked up in configStorage; when there is no match, the
        // name kept by callEventHandler is shown instead. Both the step page and the overview page
        // get the same value.
        ConfigStorage.CountryInfo simCountry = getApp().configStorage.findByIsoCode(tm.getSimCountryIso());
        if (simCountry != null) {
            simCountryText.setText(simCountry.name);
            simCountryValue.setText(simCountry.name);
        } else {
            simCountryText.setText(getApp().callEventHandler.getSimCountryName());
            simCountryValue.setText(getApp().callEventHandler.getSimCountryName());
        }
        // Same lookup for the network country, which fills the calling-country step and the
        // overview.
        ConfigStorage.CountryInfo callCountry = getApp().configStorage.findByIsoCode(tm.getNetworkCountryIso());
        if (callCountry != null) {
            callingCountryText.setText(callCountry.name);
            callCountryValue.setText(callCountry.name);
        } else {
            callingCountryText.setText(getApp().callEventHandler.getCallCountryName());
            callCountryValue.setText(getApp().callEventHandler.getCallCountryName());
        }

        AppUserControlListener.AccountInfo out = new AppUserControlListener.AccountInfo();

        // checkPermission fills out.reason when it refuses. When it refuses, the Get Started
        // button is hidden, so the wizard cannot be entered.
        if (getApp().userAccountHandler.checkPermission(AppUserControlListener.AccountAction.LocalAccess, out)) {
            howDescriptionText.setText(R.string.LayoutLocalAccess_HowMessage);
            this.getStartedButton.setVisibility(View.VISIBLE);
        } else {
            // The refusal reason is matched against a resource string to tell the
            // missing-SIM-country case apart from other refusals and pick a matching explanation.
            if (getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason).equals(out.reason)) {
                howDescriptionText.setText(R.string.LayoutLocalAccess_HowMessageNoSim);
            } else {
                howDescriptionText.setText(R.string.LayoutLocalAccess_HowMessageSorry);
            }

            this.getStartedButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Clears the static flipper only if it still belongs to this view, so a newer instance
        // that has already registered its own flipper keeps it.
        if (StepNavigator.flipper == flipper) {
            StepNavigator.setFlipper(null);
        }
        super.onDestroyView();
    }

    /**
     * Handle broadcast messages
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription bs) {
        Log2.logWarning("FRAGMENT", "[LocalAccessFragment] - registerBroadcastReceivers: Register receivers");
        // Only adds a warning log; receiver registration itself is left to the base class.
        super.registerBroadcastReceivers(bs);
    }

    /**
     * Requests the same call as finishWizard, but performs no permission check and does not remove
     * the fragment.
     */
    public void callReceiver()
    {
        getApp().callEventHandler.requestLocalAccessCall(getBaseActivity(), receiverValue.getText().toString(), getArguments().getString("name"));
    }

    /**
     * Static page switcher shared by all handlers. setFlipper must be called before showStep, and
     * the stored flipper outlives the view unless onDestroyView clears it.
     */
    public static class StepNavigator {

        static ViewFlipper flipper;

        static void setFlipper(ViewFlipper value) {
            flipper = value;
        }

        /**
         * Moves relative to the displayed child by calling showPrevious or showNext once per page
         * of difference, passing through every page in between. For example, from step 1 (index 2)
         * to the intro (index 0) the difference is -2, so showPrevious runs twice. A target index
         * at or beyond the flipper's child count is ignored.
         */
        public static void showStep(Step step) {

            if (step.getIndex() >= flipper.getChildCount()) {
                return;
            }

            // fromIndex throws if the flipper shows a child past index 6, so the layout must not
            // hold more pages than the enum maps.
            Step currentStep = Step.fromIndex(flipper.getDisplayedChild());

            int diff = step.stepIndex - currentStep.stepIndex;

            //Back
            if (diff < 0) {
                // Counts down from 0 to diff, so the loop body runs exactly -diff times.
                for (int x = 0; x > diff; x--) {

                    flipper.showPrevious();
                }
            } else
            //Next
            if (diff > 0) {
                for (int x = 0; x < diff; x++) {
                    flipper.showNext();
                }
            }
        }

        /**
         * Each step's index is the position of its page among the flipper's children, so the enum
         * order must match the page order in the layout.
         */
        private enum Step {
            LocalAccessSetupIntro(0),
            LocalAccessExplained(1),
            LocalAccessSetupStep1(2),
            LocalAccessSetupStep2(3),
            LocalAccessSetupStep3(4),
            LocalAccessSetupStep4(5),
            LocalAccessOverview(6);

            private final int stepIndex;

            Step(int stepIndex) {
                this.stepIndex = stepIndex;
            }

            public int getIndex() {
                return stepIndex;
            }

            /**
             * Maps a flipper child index back to its step; any index outside 0 to 6 throws
             * InvalidParameterException.
             */
            public static Step fromIndex(int index) {

                switch (index) {
                    case 0:
                        return LocalAccessSetupIntro;
                    case 1:
                        return LocalAccessExplained;
                    case 2:
                        return LocalAccessSetupStep1;
                    case 3:
                        return LocalAccessSetupStep2;
                    case 4:
                        return LocalAccessSetupStep3;
                    case 5:
                        return LocalAccessSetupStep4;
                    case 6:
                        return LocalAccessOverview;
                }

                throw new InvalidParameterException();
            }
        }
    }


}
