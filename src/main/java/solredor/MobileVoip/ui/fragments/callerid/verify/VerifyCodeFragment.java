/*
 * Lets the user enter a verification code received by SMS or by call, or shows a code validation
 * that already exists, within the parent VerificationWizardFragment. onCreateView sets up the
 * screen by verification type: Text runs a resend countdown with a progress dialog, PhoneCall runs
 * a redial countdown and captures the current validation request, and Validate only captures it.
 * Submitting a code calls startVerification, and results arrive as VERIFICATION_REQUEST_UPDATE or
 * VALIDATION_REQUEST_UPDATE broadcasts, both of which run refreshVerificationState. That method
 * reports success or failure, and each outcome broadcasts Verification_Done; some failures first
 * navigate the wizard back to the number entry step. The countdown milliseconds left are saved
 * into the arguments on pause and into the saved state, so the countdown resumes where it stopped.
 */
package solredor.MobileVoip.ui.fragments.callerid.verify;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import solredor.MobileVoip.account.AppUserControlListener;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipJumper.R;

import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;

/*************************
 * This screen is used for entering the code after the phone has been validated. This code can be provided
 * as a SMS or as a phone call. In some cases this step must be skipped since we already have the verification
 * code (ex : we want to know if it has already been verified or not).
 *************************/

public class VerifyCodeFragment extends BaseFragment
{
    private TextView topInfo;
    private TextView extraInfo;
    private EditText codeInput;
    private Button submitButton;
    private Button resendButton;
    private Button redialButton;

    // Request we are waiting for...
    private AppUserControlListener.VerifyHandler currentRequest;

    // Countdown information
    private ProgressDialog progressDialog;
    /**
     * Holds the most recently started countdown, SMS or call. Each onFinish sets it to null, and
     * onDestroyView cancels it.
     */
    private CountDownTimer countdownTimer;
    /**
     * Milliseconds left before resend is allowed; 0 means the resend button is enabled. Saved
     * under "SmsTimerValue".
     */
    private long smsTimerRemaining;
    /**
     * Milliseconds left before redial is allowed; 0 means the redial button is enabled. Saved
     * under "PhoneTimerValue".
     */
    private long phoneTimerRemaining;

    private VerificationWizardFragment wizard = null;

    public VerifyCodeFragment()
    {
        smsTimerRemaining = 0;
        phoneTimerRemaining = 0;
        // A new instance has no arguments, so an empty bundle is attached here; onPause saves the
        // timers into it, and onCreateView reads it when there is no saved state.
        if(getArguments() == null)
        {
            setArguments(new Bundle());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View layout = inflater.inflate(VerifyCodeFragment.getLayoutIds(), container, false);

        currentRequest  = null;
        topInfo         = (TextView)    layout.findViewById(R.id.TextView_TopInfo);
        extraInfo       = (TextView)    layout.findViewById(R.id.TextView_ExtraInfo);
        codeInput       = (EditText)    layout.findViewById(R.id.Input_VerifyCode);
        resendButton    = (Button)      layout.findViewById(R.id.Button_Resend);
        redialButton    = (Button)      layout.findViewById(R.id.Button_Redial);
        submitButton    = (Button)      layout.findViewById(R.id.Button_SubmitVerifyCode);

        // Saved instance state comes first. Otherwise the arguments are used, which onPause filled
        // when this instance's view was last paused.
        if(savedInstanceState==null)
        {
            savedInstanceState = getArguments();
        }

        if(savedInstanceState !=null)
        {
            // A missing key gives the full default of 20000 ms for SMS and 30000 ms for a call, so
            // a first showing starts both countdowns from the beginning.
            smsTimerRemaining = savedInstanceState.getLong("SmsTimerValue", 20000);
            phoneTimerRemaining = savedInstanceState.getLong("PhoneTimerValue", 30000);
        }

        // Reads the wizard, which onAttach has set before onCreateView runs.
        switch(wizard.getVerificationType())
        {
        case Text:
        {
            topInfo.setText(getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoSMS));

            extraInfo.setVisibility(View.VISIBLE);
            resendButton.setEnabled(false);
            resendButton.setVisibility(View.VISIBLE);

            // A stored 20000 shows the progress dialog and counts down for 20 s; a stored 0, after
            // a countdown has finished, enables resend at once without a dialog.
            if( smsTimerRemaining > 0 ) // When countdown is 0 or we finished, button is enabled!
            {
                showProgress();
                startSmsCountdown(smsTimerRemaining);
            }
            else
            {
                resendButton.setEnabled(true);
            }

            // The seconds shown are the milliseconds divided by 1000 with integer division, so
            // 12800 shows 12.
            extraInfo.setText(String.format(Locale.US ,
                              getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo),
                              smsTimerRemaining / 1000));

            break;
        }
        case PhoneCall:
        {
            topInfo.setText(getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoPhone));

            extraInfo.setVisibility(View.VISIBLE);
            redialButton.setVisibility(View.VISIBLE);
            redialButton.setEnabled(false); // Create delay timer and enable button on timer ellapsed...

            // Unlike the SMS case, no progress dialog is shown while the call countdown runs.
            if( phoneTimerRemaining > 0 ) // When countdown is 0 or we finished, button is enabled!
            {
                startPhoneCountdown(phoneTimerRemaining);
            }
            else
            {
                redialButton.setEnabled(true);
            }

            extraInfo.setText(String.format(Locale.US,
                              getBaseResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo),
                              phoneTimerRemaining / 1000));

            CLock.getInstance().myLock();
            // This keeps the code validation that already exists when the screen opens.
            // refreshVerificationState ignores that same object, so an older result does not end
            // the step.
            currentRequest = getApp().userAccountHandler.getValidationRequest();
            CLock.getInstance().myUnlock();
            break;
        }
        // No countdown or resend control is set up, because the code already exists; only the
        // current validation is captured.
        case Validate:
        {
            topInfo.setText(getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoAlreadyCode));

            CLock.getInstance().myLock();
            currentRequest = getApp().userAccountHandler.getValidationRequest();
            CLock.getInstance().myUnlock();
            break;
        }
        default:
            break;
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CLock.getInstance().myLock();
                try
                {
                    mTracker.trackEvent
                            (
                                    getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActCode),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                    1L
                            );
                    submitCode();
                }
                finally
                {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        redialButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CLock.getInstance().myLock();
                try
                {
                    mTracker.trackEvent
                            (
                                    getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActRedial),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                    1L
                            );
                    // Restarts the call verification for the wizard's number, disables redial, and
                    // starts a fresh 30 s countdown that does not depend on any saved value.
                    getApp().userAccountHandler.startNarratorVerification(wizard.getPhoneNumber());
                    redialButton.setEnabled(false);
                    startPhoneCountdown(30000);
                }
                finally
                {
                    CLock.getInstance().myUnlock();
                }
            }


        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CLock.getInstance().myLock();
                try
                {
                    mTracker.trackEvent
                            (
                                    getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActResend),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                    1L
                            );

                    // Requests a new SMS for the wizard's number, then disables resend and shows
                    // the progress dialog for a fresh 20 s countdown.
                    getApp().userAccountHandler.startSmsRetriever(wizard.getPhoneNumber());
                    resendButton.setEnabled(false);
                    showProgress();
                    startSmsCountdown(20000);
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
    public void onPause()
    {
        // Saving into the arguments lets a view recreated on this same instance resume the
        // countdown. The dialog is dismissed and its reference dropped, so showProgress builds a
        // new one next time.
        saveTimers( getArguments() );
        hideProgress();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Runs after the superclass has saved its own state, and covers recreation of the fragment
        // instance itself.
        saveTimers(outState);
    }

    private void saveTimers( Bundle data )
    {
        // A null bundle is skipped, so nothing is saved.
        if(data!=null)
        {
            data.putLong( "SmsTimerValue", smsTimerRemaining );
            data.putLong( "PhoneTimerValue", phoneTimerRemaining );
        }
    }


    @Override
    public void onDestroyView()
    {
        // If no countdown was ever started, countdownTimer is null; the resulting exception is
        // caught and ignored, and the lock is still released.
        super.onDestroyView();
        CLock.getInstance().myLock();
        try
        {
            countdownTimer.cancel();
        }
        catch(Throwable x)
        {

        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    private void submitCode()
    {
        // An empty code, or a wizard with no number, shows the missing-fields message and returns
        // focus to the code field without sending anything.
        if( codeInput.getText().toString().length() == 0 ||
            wizard.getPhoneNumber() == null )
        {
            getApp().userAccountHandler.showMessage(
                                getBaseResources().getString(R.string.EnterVerificationCodeActivity_MissingFields),
                                1, Gravity.CENTER);
            codeInput.requestFocus();
            return;
        }

        // Hides the soft keyboard for the code field before the request is sent.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);

        CLock.getInstance().myLock();
        try
        {
            // Clearing currentRequest makes refreshVerificationState act on whatever validation
            // result arrives after this submit.
            currentRequest = null;
            // Sends the number together with the code the user typed; the outcome comes back as a
            // broadcast that refreshVerificationState handles.
            getApp().userAccountHandler.startVerification
                    (
                            wizard.getPhoneNumber(),
                            codeInput.getText().toString()
                    );
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    private void showProgress()
    {
        // The dialog is built only once and then reused. The two true arguments make it
        // indeterminate and cancelable, and its message is formatted with the wizard's phone
        // number.
        if (progressDialog == null)
        {
            progressDialog = ProgressDialog.show(getActivity(),
                    getBaseResources().getString(R.string.EnterVerificationCodeActivity_ProgressTitle),
                    String.format(Locale.US,
                            getBaseResources().getString(R.string.EnterVerificationCodeActivity_ProgressMessage),
                            wizard.getPhoneNumber()
                    )
                    , true, true);
        }

        if (progressDialog != null && !progressDialog.isShowing() )
        {
            progressDialog.show();
        }
    }
    private void hideProgress()
    {
        // Dropping the reference after dismissing makes the next showProgress build a new dialog
        // for the current activity.
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    private void startSmsCountdown(long smsTimerValue)
    {
        // Ticks once a second, and each tick stores the remaining milliseconds so that saveTimers
        // captures the latest value.
        countdownTimer = new CountDownTimer( smsTimerValue, 1000 )
        {
            public void onTick(long t)
            {
                smsTimerRemaining = t;

                String Info;
                try
                {
                    // If the resource lookup throws, the error is logged and a built-in English
                    // text with the same %d placeholder is used instead.
                    Info = getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo);
                }
                catch (Exception e)
                {
                    Log2.logDebug("VERIFY", "Error: " + e.getMessage());
                    Info = "Still no text message (SMS)? Please use the \\\u2018resend\\\u2019 button after %d seconds to request another verification code by text message (SMS).";
                }

                extraInfo.setText(String.format(Locale.US,
                                  Info,
                                  smsTimerRemaining / 1000) );
            }

            public void onFinish()
            {
                CLock.getInstance().myLock();
                try
                {
                    // The reference is checked and cleared so that onDestroyView does not cancel a
                    // timer that has already finished.
                    if(countdownTimer!=null)
                    {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }

                    resendButton.setEnabled(true);
                    smsTimerRemaining = 0;
                    // Passes 0 seconds, so the text shows that resend is now allowed.
                    extraInfo.setText(String.format(Locale.US,
                                      getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo),
                                      smsTimerRemaining
                                      ));

                    // Hided progress bar
                    hideProgress();
                }
                finally
                {
                    CLock.getInstance().myUnlock();
                }
                hideProgress();
            }
        };
        countdownTimer.start();
    }


    private void startPhoneCountdown(long phoneTimerValue)
    {
        // start() returns the timer itself, so countdownTimer holds the running call countdown.
        countdownTimer = new CountDownTimer(phoneTimerValue, 1000)
        {
            public void onTick(long t)
            {
                phoneTimerRemaining = t;
                extraInfo.setText(String.format(Locale.US,
                                  getBaseResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo),
                                  phoneTimerRemaining / 1000));
            }

            public void onFinish()
            {
                CLock.getInstance().myLock();
                try
                {
                    // Calls cancel on the timer that has just finished, then clears the reference
                    // and enables redial.
                    countdownTimer.cancel();
                    countdownTimer = null;
                    redialButton.setEnabled(true);

                    phoneTimerRemaining = 0;
                    extraInfo.setText(String.format(Locale.US,
                                      getBaseResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo),
                                      phoneTimerRemaining
                                      ));
                }
                finally
                {
                    CLock.getInstance().myUnlock();
                }
            }

        }.start();
    }


    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription)
    {

        /*----------------------------------------------------------
         * Verification request updates
         ---------------------------------------------------------*/
        subscription.subscribe
            (
                "solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE",
                new IntentDispatcher.IntentHandler()
                {
                    @Override
                    public void receive(Intent intent)
                    {
                        // Re-evaluate verification status!
                        refreshVerificationState();
                    }
                }
            );

        /*----------------------------------------------------------
         * Validation request updates
         ---------------------------------------------------------*/
        subscription.subscribe
            (
                "solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE",
                new IntentDispatcher.IntentHandler()
                {
                    @Override
                    public void receive(Intent intent)
                    {
                        // Re-evaluate verification status!
                        refreshVerificationState();
                    }
                }
            );

        super.registerBroadcastReceivers(subscription);
    }

    private void refreshVerificationState()
    {
        // The lock and the trace scope are both opened here and closed in reverse order in the
        // finally block, even if a notify call throws.
        CLock.getInstance().myLock();
        TraceScope.begin();
        try
        {
            AppUserControlListener.VerifyHandler verification = getApp().userAccountHandler.getVerificationRequest();
            AppUserControlListener.VerifyHandler validation = getApp().userAccountHandler.getValidationRequest();

            // Only a finished code validation counts, and only when it is not the one captured
            // at view creation. Without this check, a result present before the screen opened
            // would be reported as this attempt's outcome.
            if(validation!=null && (currentRequest==null || currentRequest!=validation) && validation.isFinished())
            {
                // Hides any progress dialog before either notify call.
                hideProgress();

               if (validation.hasSucceeded() == true)
                {
                    notifyVerificationSuccess();
                }
                else {
                    notifyVerificationFailed(validation.getResult(), validation.getMessage());
                }
            }


            // A finished SMS or call request that did not succeed is reported as a failure,
            // independent of the code validation check above.
            if( verification!=null &&
                verification.isFinished() &&
                verification.hasSucceeded() == false)
            {
                notifyVerificationFailed( verification.getResult() , verification.getMessage());
            }
        }
        finally
        {
            TraceScope.end();
            CLock.getInstance().myUnlock();
        }
    }

    public void notifyVerificationSuccess()
    {
        CLock.getInstance().myLock();
        try
        {
            // Read while the lock is held, together with the rewrite of the list below.
            UserAccount.PhoneNumberInfo NLst = getApp().userAccountHandler.getPhoneNumberInfo();

            // Update phone numbers list...
            UserAccount.PhoneInfo[] UAArray = new UserAccount.PhoneInfo[NLst.phoneVerifyInfoList.size()];
            // The most recently added number is taken to be the last entry in the list. Its type
            // is overwritten with the type chosen in the wizard. With overwrite set, the list is
            // not sent to the engine again: addPhoneNumber stored the number with its type, and
            // the number verified may be another entry than the last one.
            for (int i = 0; i < UAArray.length; i++)
            {
                UAArray[i] = NLst.phoneVerifyInfoList.get(i).phoneInfo;
                if (i == (UAArray.length - 1))
                {
                    // Ensure new phone number is marked with the correct type...
                    UAArray[i].phoneNrType = wizard.getPhoneNumberType();
                }
            }

            getApp().userAccountHandler.setPhoneNumbers(UAArray,true);
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        // Update any fragment that may need it...
        Intent nIntent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
        nIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true); // This is a success
        nIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", wizard.getPhoneNumber());
        // The type id is read from the wizard, so the wizard must still hold a non-null type when
        // success is reported.
        nIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", wizard.getPhoneNumberType().getId());

        getBaseActivity().sendBroadcast(nIntent);
    }

    private void notifyVerificationFailed(AppUserControlListener.VerifyHandler.VerifyResult verifyResult, String InDetailText)
    {

        // An invalid code or an account-lock velocity result returns without any broadcast or
        // navigation, so the user stays on this screen and can try again.
        if( verifyResult == AppUserControlListener.VerifyHandler.VerifyResult.rcValidateInvalidCode ||
            verifyResult == AppUserControlListener.VerifyHandler.VerifyResult.rcAccountLockVelocityExceeded )
        {
            // We simply let the flux go.
            return;
        }

        boolean doReturnToCallerID = true;
        boolean blocked = false;

        // Already verified, and the username or CLI velocity limits, count as blocked: there is no
        // back navigation, and the broadcast asks for the back stack to be cleaned.
        if( verifyResult == AppUserControlListener.VerifyHandler.VerifyResult.rcAlreadyVerified ||
            (verifyResult == AppUserControlListener.VerifyHandler.VerifyResult.rcAccountUsernameVelocityExceeded) ||
            (verifyResult == AppUserControlListener.VerifyHandler.VerifyResult.rcAccountCliVelocityExceeded ) )
        {
            // Blocked
            blocked=true;
            doReturnToCallerID=false;
        }

        if(doReturnToCallerID==true)
        {
            try
            {
                // Navigation happens inside the wizard's child fragment manager. Name and flags
                // must match the tags used when the steps were added.
                FragmentManager fragmentManager = wizard.getChildFragmentManager();

                // Return to the step where the phone number is entered
                if (fragmentManager.findFragmentByTag(CallerIdInfoFragment.class.getName())!=null)
                {
                    // Flag 0 pops every entry above the number entry step but keeps that step, so
                    // it becomes visible again.
                    fragmentManager.popBackStack
                    (
                            CallerIdInfoFragment.class.getName(),
                            0
                    );
                }
                else
                if (fragmentManager.findFragmentByTag(VerificationTypeSelectionFragment.class.getName())!=null)
                {
                    // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the type selection entry is popped as
                    // well, and the number entry step is then shown again through the wizard. If
                    // neither tag is found, nothing is navigated.
                    fragmentManager.popBackStack
                    (
                            VerificationTypeSelectionFragment.class.getName(),
                            1
                    );
                    wizard.showAddCallerId(true);
                }

            } catch (Exception e)
            {
                // A navigation failure is logged only, and the failure broadcast below is still
                // sent.
                Log2.logDebug("VERIFY", "Error: " + e.getMessage());
            }
        }

           // Notify about the error code...
            Intent nIntent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
            nIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", false); // This is an error
            // Clean_Backstack carries blocked and Remove_Number carries doReturnToCallerID. The
            // two are always opposite, so exactly one of them is true.
            nIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack",blocked);
            nIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number",doReturnToCallerID);
            nIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", wizard.getPhoneNumber());
            nIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", wizard.getPhoneNumberType().getId());
            // Sends the numeric code of the result so that receivers can tell the failure cases
            // apart.
            nIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", verifyResult.getCode());
        getBaseActivity().sendBroadcast(nIntent);

    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Throws ClassCastException unless the parent is a VerificationWizardFragment.
        // onCreateView and all notify paths rely on this field.
        wizard = (VerificationWizardFragment)getParentFragment();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        wizard = null;
    }

    public static int getLayoutIds()
    {
        // Static so that onCreateView can inflate the layout without an instance lookup.
        return R.layout.wizard_fragment_verification_entercode;
    }

}
