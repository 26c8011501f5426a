/*
 * Collects a country, its dialing prefix, a local number and a number type, and hands them to the
 * parent VerificationWizardFragment, which onAttach takes from getParentFragment. Adding a country
 * token to countryField calls selectCountry, which writes "+" and the country's dialing prefix
 * into prefixInput; removing the token clears both. On resume, a pending auto-fill splits the
 * wizard's stored number back into a country and a local part. If no country is chosen yet, the
 * SIM country is used, or else the account's current country code. Each text change in
 * countryField sends COUNTRY_CHANGED, which this same fragment subscribes to so that it refreshes
 * the field.
 */
package solredor.MobileVoip.ui.fragments.callerid.verify;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import solredor.MobileVoip.account.AppUserControlListener;
import solredor.MobileVoip.account.ConfigStorage;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.CountryTextView;
import com.tokenautocomplete.TokenCompleteTextView;
import solredor.VoipJumper.R;

import java.util.ArrayList;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;
import shared.MobileVoip.MobileApplication;

/**********************************************************************************

    On activity view:
    - For Phone number/CallerID there is:
        o 1 input field for country selection.
        o 1 input field for country area code.
        o 1 input field for phone number, not prefixed with area code.
        o 1 choice box to display the selectable phone no. types.
        o 2 buttons: verify Caller ID and More info.

    On Verify click:
    - If no country has been selected, ask for it, since a phone no. always needs a country.
    - If a phone number hasn't been introduced, ask for introducing a phone number.
    - If the phone no. type hasn't been selected, ask for selecting the phone no. type.
    - Otherwise pass the number and its type to the wizard and go to the next step.

    On activity resume:
    - if requested, fill the inputs from the number previously stored in the wizard.
    - if no country is selected, select the SIM country or else the account's current country.

 *********************************************************************************/

public class CallerIdInfoFragment extends BaseFragment implements TokenCompleteTextView.TokenListener
{
    /**
     * Holds only the local part; the verify click puts prefixInput's text in front of it to form
     * the full number.
     */
    private EditText phoneNumberInput;
    private EditText prefixInput;
    private Button verifyButton;
    private Button moreInfoButton;
    private Spinner typeSpinner;
    private CountryTextView countryField;

    /**
     * Items come from R.array.type_array, and each item's text is passed to
     * PhoneNumberType.valueOf, so it must match a constant name exactly.
     */
    private ArrayAdapter<CharSequence> typeAdapter;
    /**
     * Null means no usable country. selectCountry sets it only for a country with a non-null
     * dialing prefix, clearCountry resets it, and onResume seeds it when it is still null.
     */
    private ConfigStorage.CountryInfo selectedCountry;
    /**
     * Set in onAttach and cleared in onDetach; the verify click and the resume auto-fill
     * dereference it without a null check, so both need the fragment to be attached.
     */
    private VerificationWizardFragment wizard = null;
   
    public CallerIdInfoFragment()
    {
        // Required empty public constructor
    }

    /**
     * Sent on every text change in the country field and received in registerBroadcastReceivers to
     * refresh that field.
     */
    public static final String COUNTRY_CHANGED = "solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED";

    @Override
    public void onTokenAdded(Object token)
    {
        // With a token limit of 1 and duplicates off, this receives the single country the field
        // can hold.
        selectCountry((ConfigStorage.CountryInfo)token);
    }

    @Override
    public void onTokenRemoved(Object token)
    {
        // The removed token is passed on, but clearCountry ignores it and clears whatever was
        // selected.
        clearCountry((ConfigStorage.CountryInfo)token);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View layout = inflater.inflate(CallerIdInfoFragment.getLayoutIds(), container, false);

        phoneNumberInput = (EditText)         layout.findViewById(R.id.phone_number);
        prefixInput      = (EditText)         layout.findViewById(R.id.CallerIDPhoneNumberPrefix);
        verifyButton     = (Button)           layout.findViewById(R.id.button_verify);
        moreInfoButton   = (Button)           layout.findViewById(R.id.button_moreinfo);
        typeSpinner      = (Spinner)          layout.findViewById(R.id.spinner_callerid_type);
        countryField     = (CountryTextView)  layout.findViewById(R.id.textview_callerid_country);

        phoneNumberInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        typeAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.type_array,
                R.layout.dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.getBackground().setColorFilter(
                ContextCompat.getColor(getBaseActivity(), R.color.ContentImage),
                PorterDuff.Mode.SRC_ATOP);

        // Together with allowDuplicates(false) and setTokenLimit(1), the field holds at most one
        // country, and this fragment is notified of each add and remove.
        countryField.allowCollapse(true);
        countryField.allowDuplicates(false);
        countryField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        countryField.setTokenLimit(1);
        countryField.setTokenListener(this);
        countryField.setThreshold(1); // Min number of chars user must type in edit
        // Fires on every keystroke, not only when a token is completed, so the refresh broadcast
        // can be sent many times while the user types.
        countryField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                Intent nIntent = new Intent(CallerIdInfoFragment.COUNTRY_CHANGED);
                getBaseActivity().sendBroadcast(nIntent);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });


        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                String number, phoneNO;
                UserAccount.PhoneNumberType phoneNrTypeSelected = UserAccount.PhoneNumberType.Unspecified;
                
                // The checks run in the order country, number, type, and the first one that fails
                // shows its message and stops the click.
                if(selectedCountry == null)
                {
                    getApp().userAccountHandler.showMessage(
                            getBaseResources().getString(R.string.RegistrationActivity_SelectYourbeforeVerification), 1, Gravity.CENTER);
                    return;
                }

                phoneNO = phoneNumberInput.getText().toString();
                // An empty number stops the click here, before the prefix is joined, so the wizard
                // never receives a bare prefix.
                if(phoneNO==null || phoneNO.isEmpty())
                {
                    getApp().userAccountHandler.showMessage(
                            getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForPhoneNumber), 1, Gravity.CENTER);
                    return;
                }

                // Construct phone number...
                number=prefixInput.getText().toString()+phoneNO;

                // Get phone number type from spinner...
                if (typeSpinner.getSelectedItem() != null)
                {
                    // valueOf throws IllegalArgumentException if the spinner text is not a
                    // constant name, so the array resource and the enum must stay in step.
                    phoneNrTypeSelected = UserAccount.PhoneNumberType.valueOf(typeSpinner.getSelectedItem().toString());
                }
                else
                {
                    getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.RegistrationActivity_CheckParametersSelectAType), 1, Gravity.CENTER);
                    return;
                }

                // Records one click on verify under the caller-ID analytics category, only after
                // all three checks have passed.
                mTracker.trackEvent
                    (
                        getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerify),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L
                    );

                
                // For example, prefix "+34" and local "600111222" give "+34600111222"; the prefix
                // is passed separately as well. Both setters run before addPhoneNumber and
                // showSelectMethod are called.
                wizard.setPhoneNumber( number , prefixInput.getText().toString());
                wizard.setPhoneNumberType(phoneNrTypeSelected);
                wizard.addPhoneNumber();
                wizard.showSelectMethod();
            } // End onClick
        });


        moreInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                mTracker.trackEvent
                    (
                        getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActInfo),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L
                    );

                // The lock is held while the account info is read and the dialog is requested, and
                // the finally block releases it even if either call throws.
                CLock.getInstance().myLock();

                try
                {
                    // Builds a dialog with one OK button. The body is the long phone-number format
                    // string filled with the account's sUserName, formatted with Locale.US.
                    getApp().userAccountHandler.showDialog
                            (
                                    getBaseResources().getString(R.string.RegistrationActivity_Moreinfo),
                                    String.format
                                            (
                                                    Locale.US,
                                                    getBaseResources().getString(R.string.CruPhoneActivity_PhonenumberFormatLong),
                                                    getApp().userAccountHandler.getAccountInfo().sUserName
                                            ),
                                    new AppUserControlListener.AlertInfo.ButtonInfo
                                            (
                                                    getResources().getString(R.string.Global_ButtonTextOk),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    }
                                            ),
                                    null
                            );

                }
                finally
                {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        return layout;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The flag is cleared before the auto-fill runs, so each setAutoFill(true) causes at most
        // one auto-fill.
        if(autoFillPending)
        {
            autoFillPending = false;
            autoFillFromNumber();
            // The fields are filled only when a local number and a country were found and the
            // wizard has a type. The spinner is moved to the index of the item whose text equals
            // the type's name.
            if(localNumber != null && !localNumber.isEmpty() &&
                matchedCountry != null)
            {
                if(wizard.getPhoneNumberType()!=null)
                {
                    typeSpinner.setSelection(getSpinnerItemIndex(typeSpinner, wizard.getPhoneNumberType().toString()));
                    phoneNumberInput.setText(localNumber);
                    countryField.addObject(matchedCountry);
                }
            }
        }

        try
        {
            // The service is taken from the application context rather than the activity, so the
            // lookup does not depend on the fragment still having an activity.
            TelephonyManager TeleMgr = ((TelephonyManager) MobileApplication.instance.getApplicationContext().
                    getSystemService(Context.TELEPHONY_SERVICE));
            // A default country is looked up only when neither the auto-fill nor an earlier
            // selection has set one.
            if (TeleMgr != null && selectedCountry == null)
            {
                // getSimCountryIso gives the SIM provider's two-letter ISO country code, or an
                // empty string when it is unknown; the empty case falls through to the account's
                // country code.
                String SimCountryISO = TeleMgr.getSimCountryIso();
                if (SimCountryISO!=null && !SimCountryISO.contentEquals(""))
                {
                    selectedCountry = getApp().configStorage.findByIsoCode(SimCountryISO);
                }
                else
                {
                    CLock.getInstance().myLock();
                    // The account's numeric country code is read while the lock is held.
                    int defaultCountryCode = UserAccount.getInstance().GetCurrentCountryCode();
                    CLock.getInstance().myUnlock();

                    selectedCountry = getApp().configStorage.getCountry(defaultCountryCode);
                }

                // Either lookup can return null, and then the field stays empty and the user has
                // to pick a country.
                if (selectedCountry != null)
                {
                    // The token is added and selectCountry is also called directly, so prefixInput
                    // and selectedCountry are set here without relying on the token listener.
                    countryField.addObject(selectedCountry);
                    selectCountry(selectedCountry);
                }
            }
        }
        catch(Throwable x)
        {
            // Any Throwable from the telephony or country lookup is logged and swallowed, so the
            // screen still resumes with no default country.
            Log2.logDebugWithError("mobilevoip", "onCreate - Exception caught", x);
        }

    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription)
    {
        // The superclass subscriptions are kept, and COUNTRY_CHANGED is added on top of them.
        super.registerBroadcastReceivers(subscription);


        subscription.subscribe(COUNTRY_CHANGED, new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                countryField.refresh();
            }
        });

    }


    public static int getLayoutIds()
    {
        // Static so that onCreateView can inflate the layout without an instance lookup.
        return R.layout.wizard_fragment_add_callerid_enterinformation;
    }

    /**
     * The country must not be null, because its dialingPrefix is read at once. A prefix of "34"
     * puts "+34" into prefixInput; a null prefix leaves prefixInput as it was and resets
     * selectedCountry to null.
     */
    public void selectCountry(ConfigStorage.CountryInfo country)
    {
        this.selectedCountry = country;
        if( this.selectedCountry.dialingPrefix != null)
        {
            prefixInput.setText("+"+this.selectedCountry.dialingPrefix);
            // Moves focus out of the country field once a usable country is chosen.
            countryField.clearFocus();
        }
        else
        {
            this.selectedCountry = null;
        }
    }

    public void clearCountry(ConfigStorage.CountryInfo country)
    {
        this.selectedCountry = null;
        // Emptying the prefix keeps prefixInput in step with the null selection, so the verify
        // click asks for a country again.
        prefixInput.setText("");
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Throws ClassCastException if the parent is not a VerificationWizardFragment, and leaves
        // wizard null when there is no parent fragment.
        wizard = (VerificationWizardFragment)getParentFragment();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        wizard = null;
    }

    /**
     * localNumber and matchedCountry are the results of autoFillFromNumber; autoFillPending is set
     * through setAutoFill and consumed in onResume.
     */
    private String localNumber=null;
    private ConfigStorage.CountryInfo matchedCountry = null;
    private boolean autoFillPending=false;
    /**
     * Picks the country whose dialing prefix is the longest one the stored number starts with. If
     * the list held codes "3" and "34", then "+34600111222" becomes "34600111222", both codes
     * match, "34" wins, and localNumber is "600111222".
     */
    private void autoFillFromNumber()
    {
        if(wizard!=null && wizard.getPhoneNumber()!=null && !wizard.getPhoneNumber().isEmpty())
        {
            // Split the stored number into the country with the longest matching dial code and the local number
            String number=wizard.getPhoneNumber();
            // The "+" is removed first so that the number is compared as digits against dialing
            // prefixes, which have no "+".
            number=number.replace("+", "");
            number=PhoneNumberUtils.normalizeNumber(number);

            ConfigStorage.CountryInfo selectedCountry=null;
            ArrayList<ConfigStorage.CountryInfo> allCountryList = (ArrayList) getApp().configStorage.getCountries() ;
            for(ConfigStorage.CountryInfo country:allCountryList)
            {
                if(number.startsWith(country.dialingPrefix))
                {
                    // The strict "<" means that, among matches of equal length, the first one in
                    // list order is kept.
                    if( selectedCountry==null || selectedCountry.dialingPrefix.length()<country.dialingPrefix.length() )
                    {
                        selectedCountry=country;
                    }
                }
            }
            // When no prefix matches, nothing is written, and onResume's check on localNumber and
            // matchedCountry decides whether the fields are filled.
            if(selectedCountry!=null)
            {
                localNumber = number.substring(selectedCountry.dialingPrefix.length());
                matchedCountry=selectedCountry;
            }
        }
    }
    /**
     * Takes effect only at the next onResume, which is where the flag is read and cleared.
     */
    public void setAutoFill(boolean autoFill)
    {
        this.autoFillPending=autoFill;
    }
}
