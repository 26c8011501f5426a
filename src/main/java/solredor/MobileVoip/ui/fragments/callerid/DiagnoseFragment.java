/*
 * Runs the diagnostic test on screen and lets the user mail its result. onActivityCreated starts
 * the test through the application's testHandler unless audio recording permission is still
 * missing. Progress arrives as TEST_CHANGED broadcasts, whose handler rewrites the text and
 * chooses which buttons show. The finished flag and the testInfo text are shared by these paths
 * and carried across pause and recreation through the fragment arguments and the saved state. The
 * buttons lead to sendReport, which joins the test report with settings, display, permission and
 * event log sections into a send intent; most handlers hold the CLock instance lock while touching
 * shared state.
 */
package solredor.MobileVoip.ui.fragments.callerid;

import GarleLin.CLock;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import solredor.MobileVoip.account.AppUserControlListener;
import solredor.MobileVoip.account.CallManager;
import solredor.MobileVoip.account.DiagnosticTestState;
import solredor.MobileVoip.audio.AudioSettings;
import solredor.MobileVoip.audio.AudioSettings2;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipJumper.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.EventLog2;
import shared.MobileVoip.IntentDispatcher;

/**
 * Handles Diagnose.
 *
 */
public class DiagnoseFragment extends BaseFragment
{
    /** The diagnose output text view. */
    private TextView diagnoseText;

    /** Pointer to the sendDiagnose button. */
    private Button sendDiagnoseButton;

    /** Pointer to the OK button. */
    private Button okButton;

    /** Pointer to the Ok, but send anyway button. */
    private Button okSendAnywayButton;

    /** Pointer to the progress dialog. */
    private ProgressDialog progressDialog;

    /** Remember last test info message. */
    private String testInfo;

    /** Will be set to true when test is finished. */
    private boolean finished = false;

    /** Default constructor. */
    public DiagnoseFragment()
    {
        super();
        // Installs an empty arguments Bundle, so onPause and onResume find one to store and read
        // TestInfo and Finished unless the arguments are later replaced.
        setArguments(new Bundle());
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates the layout from getLayoutIds without attaching it, so the container only
        // supplies layout parameters.
        View view = inflater.inflate(getLayoutIds(), container, false);

        diagnoseText = (TextView) view.findViewById(R.id.LayoutDiagnoseTextViewDiagnose);
        // ScrollingMovementMethod lets the long test log scroll inside the TextView itself.
        diagnoseText.setMovementMethod(new ScrollingMovementMethod());

        sendDiagnoseButton = (Button) view.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose);
        okButton = (Button) view.findViewById(R.id.LayoutDiagnoseButtonOk);
        okSendAnywayButton = (Button) view.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway);

        sendDiagnoseButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Passing finished as the unlock flag releases the orientation after a finished
                // test, while during a running test it pins the screen to its current orientation.
                applyOrientationLock(finished);
                sendReport(false);
            }
        });
        okButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                applyOrientationLock(finished);
                // Returns to the back stack entry tagged with this fragment's tag without sending
                // anything.
                getBaseActivity().popBackStackToTag(new String[] { getFragmentTag() });
            }
        });
        okSendAnywayButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                applyOrientationLock(finished);
                // Sends the report even though the test passed; sendReport puts "Diagnose OK" at
                // the start of the message in this case.
                sendReport(true);
            }
        });

        // All three buttons start hidden; only the TEST_CHANGED handler or onResume reveal the set
        // that matches the outcome.
        sendDiagnoseButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        okSendAnywayButton.setVisibility(View.GONE);

        return view;
    }

    /** {@inheritDoc} */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

        // Update the permission info on (re)view
        diagnoseText.setText(getPermissionInfo());

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Decides whether to start the test once the activity exists. On Android 6.0 and later without
     * RECORD_AUDIO, it shows an explanation dialog instead and leaves the test unstarted; onResume
     * then shows the permission explanation text.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // More Android 6.0 permission support
        // We now need to check for audio permission
        boolean waitingForPermission = false;

        // Runtime permissions only exist from API level M, so the check is skipped on older
        // versions.
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && getBaseActivity() != null)
        {
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(getBaseActivity(),
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
            {
                Log2.logDebug("PERMISSION",
                        "[" + this.getClass().getName() + "] onActivityCreated() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");

                // We've not been granted the permission by the user, give an
                // explanation
                waitingForPermission = true;

                // The dialog's OK button either requests the permission again or sends the user to
                // the system settings; no listener is passed for Cancel.
                getApp().userAccountHandler
                        .showDialog(
                                getBaseResources().getString(R.string.Permission_Title),
                                getBaseResources().getString(R.string.Permission_Explanation_RecordAudio),
                                new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        BaseActivity activity = getBaseActivity();

                                        // shouldShowRequestPermissionRationale returns false both
                                        // before the first request and after a permanent denial,
                                        // so in those cases this code opens the settings page
                                        // instead of the system dialog.
                                        if (activity != null
                                                && android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO))
                                        {
                                            // The user denied before, open
                                            // the system dialog
                                            activity.currentFragment = DiagnoseFragment.this;
                                            // Records this fragment as the activity's
                                            // currentFragment before the request; request code 6
                                            // comes back to the activity's permission result
                                            // callback.
                                            android.support.v4.app.ActivityCompat.requestPermissions(activity,
                                                    new String[] { Manifest.permission.RECORD_AUDIO }, 6);
                                        }
                                        else
                                        // Otherwise open the application
                                        // settings, where the user has to
                                        // grant the permission manually
                                        {
                                            try
                                            {
                                                // Open the specific App
                                                // Info page:
                                                Intent intent = new Intent(
                                                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                // The package: URI selects this app's own detail
                                                // page in the system settings.
                                                intent.setData(Uri.parse("package:" + getPackageName()));
                                                startActivity(intent);
                                            }
                                            catch (ActivityNotFoundException e)
                                            {
                                                // Open the generic
                                                // Apps page:
                                                Intent intent = new Intent(
                                                        android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                                // Falls back to the general application list when no
                                                // activity handles the detail page.
                                                startActivity(intent);
                                            }
                                        }
                                    }
                                }), new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextCancel), null)

                        );
            }
        }

        // The lock state is reset and the test considered only when the permission is present, or
        // when no runtime check applies below API M.
        if (!waitingForPermission)
        {
            applyOrientationLock(false); // Start out in unlocked state

            // Restore the flag before deciding whether to start the test.
            if (savedInstanceState != null)
            {
                // If the key is absent, the default true counts the test as finished, so a
                // restored fragment does not restart it.
                finished = savedInstanceState.getBoolean("Finished", true);
            }

            if (!finished)
            {
                // startTest still returns without starting while a call is active or a test is
                // already running.
                startTest();
            }
        }

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Get display info.
     *
     * @return The display info in a string.
     */
    private String getDisplayInfo()
    {
        // Builds a section with the pixel size, the scale factor with its density bucket, and the
        // dpi, each label taken from string resources.
        StringBuilder displayInfo = new StringBuilder("\nDISPLAY INFORMATION:\n\n");

        DisplayMetrics metrics = new DisplayMetrics();
        getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        displayInfo.append(getBaseResources().getString(R.string.debug_resolution) + " " + Integer.toString(metrics.widthPixels) + " x "
                + Integer.toString(metrics.heightPixels) + "\n");

        String densityBucket = "";
        // The thresholds map the scale factor to density buckets. For example, 2.625 is above 2.0
        // and at most 3.0, which gives XXHDPI; anything above 4.0 is UNKNOWN.
        if (metrics.density <= 0.75)
        {
            densityBucket = "LDPI";
        }
        else if (metrics.density <= 1.0)
        {
            densityBucket = "MDPI";
        }
        else if (metrics.density <= 1.5)
        {
            densityBucket = "HDPI";
        }
        else if (metrics.density <= 2.0)
        {
            densityBucket = "XHDPI";
        }
        else if (metrics.density <= 3.0)
        {
            densityBucket = "XXHDPI";
        }
        else if (metrics.density <= 4.0)
        {
            densityBucket = "XXXHDPI";
        }
        else if (metrics.density > 4.0)
        {
            densityBucket = "UNKNOWN";
        }
        displayInfo.append(getBaseResources().getString(R.string.debug_scalefactor) + " " + Float.toString(metrics.density) + " (" + densityBucket + ")\n");

        displayInfo.append(getBaseResources().getString(R.string.debug_dpi) + " " + Integer.toString(metrics.densityDpi) + "\n");

        return displayInfo.toString();
    }

    /**
     * Get permission info.
     *
     * @return The permission info in a string.
     */
    private String getPermissionInfo()
    {
        // Stays empty below API M, so callers can concatenate it without a check. From API M on,
        // it holds one GRANTED or DENIED line per permission, in the order READ_CONTACTS,
        // RECORD_AUDIO, READ_PHONE_STATE.
        StringBuilder permissionInfo = new StringBuilder();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            permissionInfo.append("\nPERMISSION INFORMATION:\n\n");

            if (android.support.v4.app.ActivityCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
            {
                permissionInfo.append("Permission: READ_CONTACTS - GRANTED\n");
            }
            else
            {
                permissionInfo.append("Permission: READ_CONTACTS - DENIED\n");
            }
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            {
                permissionInfo.append("Permission: RECORD_AUDIO - GRANTED\n");
            }
            else
            {
                permissionInfo.append("Permission: RECORD_AUDIO - DENIED\n");
            }
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                permissionInfo.append("Permission: READ_PHONE_STATE - GRANTED\n");
            }
            else
            {
                permissionInfo.append("Permission: READ_PHONE_STATE - DENIED\n");
            }
        }

        return permissionInfo.toString();
    }

    /** {@inheritDoc} */
    @Override
    public void onResume()
    {
        // While the test runs, shows a cancelable progress dialog. Otherwise it shows the stored
        // result or the permission explanation together with the OK buttons.
        super.onResume();

        // Every branch below runs with the CLock instance locked and a TraceScope open; the
        // finally block closes them in reverse order even if a call throws.
        CLock lock = CLock.getInstance();
        lock.myLock();
        TraceScope.begin();
        try
        {
            // Wait when diagnose is running
            if (getApp().testHandler.isRunning())
            {
                // The null check keeps repeated resumes from stacking a second dialog over the
                // first.
                if (progressDialog == null)
                {
                    // The dialog is indeterminate and cancelable; cancelling only runs the
                    // listener below, which clears the field and does not touch testHandler.
                    progressDialog = ProgressDialog.show(this.getActivity(), getBaseResources().getString(R.string.DiagnoseActivity_LoadingTitle), getBaseResources()
                            .getString(R.string.Global_DialogTextPleaseWait), true, true, new DialogInterface.OnCancelListener()
                    {

                        @Override
                        public void onCancel(DialogInterface arg0)
                        {
                            CLock lock = CLock.getInstance();
                            lock.myLock();
                            TraceScope.begin();
                            try
                            {
                                // Clearing the field lets the next onResume create a fresh dialog,
                                // and keeps later cancel calls away from a dismissed one.
                                progressDialog = null;
                            }
                            finally
                            {
                                TraceScope.end();
                                lock.myUnlock();
                            }
                        }
                    });
                }
            }
            else
            {
                // Get the incoming test info to show
                Bundle args = getArguments();
                if (args != null)
                {
                    // Reads back the text onPause stored, so a result received before pausing is
                    // shown again.
                    testInfo = args.getString("TestInfo");
                }

                // Than check if the microphone access is granted
                if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && getBaseActivity() != null
                        && android.support.v4.app.ActivityCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
                {
                    // On API M and later without RECORD_AUDIO, the explanation replaces any stored
                    // log.
                    testInfo = getBaseResources().getString(R.string.Diagnose_PermissionDenied_TestExplanation);
                }

                // A null testInfo shows only the permission lines.
                diagnoseText.setText(getPermissionInfo() + (testInfo != null ? testInfo : ""));
                sendDiagnoseButton.setVisibility(View.GONE);
                // This branch shows OK and send anyway and hides send, whatever the stored outcome
                // was.
                okButton.setVisibility(View.VISIBLE);
                okSendAnywayButton.setVisibility(View.VISIBLE);
                if (progressDialog != null)
                {
                    progressDialog.cancel();
                    progressDialog = null;
                }
            }
        }
        finally
        {
            TraceScope.end();
            lock.myUnlock();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onPause()
    {
        // Saves state into the arguments and cancels the test. onResume only shows what was stored
        // and does not start a new test.
        super.onPause();

        Bundle args = getArguments();
        if (args != null)
        {
            // The arguments stay with the fragment instance, so onResume can read TestInfo back
            // after a pause.
            args.putString("TestInfo", testInfo);
            args.putBoolean("Finished", finished);
        }

        CLock lock = CLock.getInstance();
        lock.myLock();
        TraceScope.begin();
        try
        {
            // Cancels through the shared testHandler under the lock, then drops any progress
            // dialog so it does not outlive the paused screen.
            getApp().testHandler.cancelTest();
            if (progressDialog != null)
            {
                progressDialog.cancel();
                progressDialog = null;
            }
        }
        finally
        {
            TraceScope.end();
            lock.myUnlock();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy()
    {
        // Releases any orientation lock so the activity rotates freely once this fragment is gone.
        applyOrientationLock(true);
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Uses the same keys as the arguments; onActivityCreated reads Finished back to decide
        // whether to restart the test.
        savedInstanceState.putString("TestInfo", testInfo);
        savedInstanceState.putBoolean("Finished", finished);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Register broadcast receivers.
     *
     * @param makeSubscription
     *            The broadcast subscriber.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription makeSubscription)
    {
        super.registerBroadcastReceivers(makeSubscription);

        // Subscribe to all the broadcasts needed
        makeSubscription.subscribe("solredor.MobileVoip.BroadCastId.TEST_CHANGED", new IntentDispatcher.IntentHandler()
        {
            // Handles each TEST_CHANGED broadcast under the lock. finished is set true first and
            // only the inStep case resets it, so a missing state (-1) leaves the test counted as
            // finished.
            @Override
            public void receive(Intent intent)
            {
                CLock lock = CLock.getInstance();
                lock.myLock();
                TraceScope.begin();
                try
                {
                    finished = true;
                    int testState = intent.getIntExtra("solredor.MobileVoip.Value.TEST_STATE", -1);
                    if (testState != -1)
                    {
                        // fromValue turns the integer extra back into the enum; anything thrown
                        // from here on is caught below and only logged.
                        DiagnosticTestState.TestStateKind state = DiagnosticTestState.TestStateKind.fromValue(testState);
                        switch (state)
                        {
                            case inStep:
                                // While a step runs, the whole log so far replaces the text and
                                // the buttons stay hidden.
                                testInfo = getApp().testHandler.getLog();
                                diagnoseText.setText(getPermissionInfo() + testInfo);
                                finished = false;
                                break;
                            case finished_failed:
                                // On failure, the result text is appended to the log, and from API
                                // M on the permission lines come first; only the send button is
                                // offered.
                                testInfo = getApp().testHandler.getLog() + "\n\n" + getBaseResources().getString(R.string.DiagnoseActivity_ResultText);
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                                {
                                    diagnoseText.setText(getPermissionInfo() + "\n" + testInfo);
                                }
                                else
                                {
                                    diagnoseText.setText(testInfo);
                                }
                                sendDiagnoseButton.setVisibility(View.VISIBLE);
                                okButton.setVisibility(View.GONE);
                                okSendAnywayButton.setVisibility(View.GONE);
                                if (progressDialog != null)
                                {
                                    progressDialog.cancel();
                                    progressDialog = null;
                                }
                                break;
                            case finished_success:
                                // Success shows the testInfo held from the last step instead of
                                // fetching the log again, and offers OK and send anyway.
                                diagnoseText.setText(getPermissionInfo() + testInfo);
                                sendDiagnoseButton.setVisibility(View.GONE);
                                okButton.setVisibility(View.VISIBLE);
                                okSendAnywayButton.setVisibility(View.VISIBLE);
                                if (progressDialog != null)
                                {
                                    progressDialog.cancel();
                                    progressDialog = null;
                                }
                                break;
                        }
                    }
                }
                catch (Throwable e)
                {
                    // The error is logged and not passed on; the lock is still released in
                    // finally.
                    Log2.logDebug("DIAGNOSE", "[" + this.getClass().getName() + "] receive() -> error: " + e);
                }
                finally
                {
                    TraceScope.end();
                    lock.myUnlock();
                }
            }
        });
    }

    /**
     * Get server info.
     *
     * @return A string with the server settings.
     */
    private String getServerSettingsInfo()
    {
        // Lists each server setting as "  - key : value" in the map's iteration order. Five keys
        // are left out, matched by exact string equality through compareTo returning 0.
        Map<String, ?> settings = getApp().configStorage.getServerSettings();

        String text = "\n" + "CLIENT SERVER SETTINGS" + "\n\n";
        Iterator<?> it = settings.entrySet().iterator();
        while (it.hasNext())
        {
            @SuppressWarnings("unchecked")
            Map.Entry<String, ?> pairs = (Map.Entry<String, ?>) it.next();
            String key = pairs.getKey();

            Object value = pairs.getValue();

            // These settings are left out of the report
            if (0 == key.compareTo("AllowDomainFronting"))
                continue;
            if (0 == key.compareTo("DomainFrontingLogging"))
                continue;
            if (0 == key.compareTo("NumberOfFingerprints"))
                continue;
            if (0 == key.compareTo("ContactsPerFingerprint"))
                continue;
            if (0 == key.compareTo("AllowOverlapWithOtherFingerprints"))
                continue;

            // For example, key Timeout with value 30 yields "  - Timeout : 30".
            text += "  - " + key + " : " + value.toString() + "\n";

        }

        return text;
    }

    /**
     * Get phone default settings info.
     *
     * @return A string with all default settings.
     */
    private String getPhoneDefaultSettingsInfo()
    {
        // Reads fixed audio flags from AudioSettings and AudioSettings2, writing booleans as 1 or
        // 0 and other values in their string form. The proximity sensor name from device info is
        // passed to invertProximitySensorValues.
        String proximityName = getApp().configStorage.IConfigurationStorageGetDeviceInfoProximitySensorName();

        String text = "\n" + "PHONE DEFAULT SETTINGS" + "\n\n";
        text += "  - UseSpecialSamsungAudioMangerFix : " + (AudioSettings.useSpecialSamsungAudioManagerFix() ? "1" : "0") + "\n";
        text += "  - OverruleVolumeControl : " + (AudioSettings.getInstance().overruleVolumeControl() ? "1" : "0") + "\n";
        text += "  - BoostSpeakerVolume : " + (AudioSettings.getInstance().boostSpeakerVolume() ? "1" : "0") + "\n";
        text += "  - BoostMicrophoneVolume : " + (AudioSettings.getInstance().boostMicrophoneVolume() ? "1" : "0") + "\n";
        text += "  - AudioManagerForRinging : " + AudioSettings.getInstance().audioManagerForRinging() + "\n";
        text += "  - 16kHzMicrophone : " + (AudioSettings.getInstance().use16kHzMicrophone() ? "1" : "0") + "\n";
        text += "  - MicrophoneGainPercentage : " + AudioSettings2.getInstance().getMicrophoneGain(true) + "\n";
        text += "  - PreferredAudioMethod : " + AudioSettings.getInstance().preferredAudioMethod() + "\n";
        text += "  - InvertProximitySensorValues : " + AudioSettings.getInstance().invertProximitySensorValues(proximityName) + "\n";
        text += "  - AudioManagerForSpeakerPhone : " + AudioSettings.getInstance().audioManagerForSpeakerPhone(true) + "\n";
        text += "  - RequestAudioFocus : " + AudioSettings.getInstance().requestAudioFocus() + "\n";
        text += "  - AudioManagerModeForCall : " + AudioSettings.getInstance().audioManagerModeForCall() + "\n";

        return text;
    }

    /**
     * Get user settings info.
     *
     * @return A string with the user settings.
     */
    private String getUserSettingsInfo()
    {
        // Unlike the server section, every user setting is listed, in the map's iteration order.
        Map<String, ?> settings = getApp().configStorage.getUserSettings();

        String text = "\n" + "USER SETTINGS" + "\n\n";
        Iterator<?> it = settings.entrySet().iterator();
        while (it.hasNext())
        {
            @SuppressWarnings("unchecked")
            Map.Entry<String, ?> pairs = (Map.Entry<String, ?>) it.next();
            String key = pairs.getKey();
            Object value = pairs.getValue();

            text += "  - " + key + " : " + value.toString() + "\n";
        }

        return text;
    }

    /**
     * Get the log event info.
     *
     * @return A string of the last events.
     */
    private String getEventLogInfo()
    {
        StringBuilder eventLog = new StringBuilder();
        // The resource limit both caps loadRecent and appears in the heading; a limit of 50 gives
        // "LAST 50 EVENTS:".
        int eventLogLines = getResources().getInteger(R.integer.eventsLimit);
        ArrayList<EventLog2.EventRecord> eventLogList = EventLog2.instance.loadRecent(eventLogLines);
        eventLog.append("\nLAST " + eventLogLines + " EVENTS:\n\n");
        // The pattern writes seconds without padding, so 09:05:07 prints as 09:05:7; month names
        // follow the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM. yyyy HH:mm:s");
        // A null list leaves only the heading.
        if (eventLogList != null)
        {
            for (EventLog2.EventRecord record : eventLogList)
            {
                eventLog.append(sdf.format(record.time) + " " + record.info + "\n");
            }
        }

        return eventLog.toString();
    }

    /** Start diagnose test. */
    public void startTest()
    {
        // Starts only when there is no active call and the testHandler is idle; otherwise it
        // returns without changing anything.
        if (CallManager.getInstance().getActiveCallCount() == 0)
        // if no call is running we can start test
        {
            if (!getApp().testHandler.isRunning())
            // if diagnose not running
            {
                EventLog2.instance.log(EventLog2.EventType.Application, "-- start diagnose test --");
                // The same text is shown at once and passed to startTest together with the
                // activity's proximity sensor info.
                diagnoseText.setText("\nStart testing, this can take serveral minutes ...\n");

                CLock lock = CLock.getInstance();
                lock.myLock();
                getApp().testHandler.startTest("\nStart testing, this can take serveral minutes ...\n", getBaseActivity().getProximitySensorInfo());
                lock.myUnlock();
            }
        }
    }

    /**
     * Send the report.
     *
     * @param diagnoseOk
     *            True for ok diagnose.
     */
    public void sendReport(boolean diagnoseOk)
    {
        // Builds the report and offers it through a share chooser. The sections follow a fixed
        // order: optional "Diagnose OK", the test report text, then user, server, phone default,
        // display, permission and event log. Each section except the permission one has "\n"
        // replaced by the system line separator.
        CLock lock = CLock.getInstance();
        lock.myLock();
        TraceScope.begin();
        try
        {
            // A null result leaves out the report text and selects the default subject and
            // recipient below.
            DiagnosticTestState.TestReport output = getApp().testHandler.getResult();

            StringBuilder message = new StringBuilder();
            if (diagnoseOk)
            {
                message.append("Diagnose OK");
            }
            if (output != null)
            {
                message.append(output.reportText.replace("\n", System.getProperty("line.separator")));
            }
            message.append(getUserSettingsInfo().replace("\n", System.getProperty("line.separator")));

            message.append(getServerSettingsInfo().replace("\n", System.getProperty("line.separator")));
            message.append(getPhoneDefaultSettingsInfo().replace("\n", System.getProperty("line.separator")));

            message.append(getDisplayInfo().replace("\n", System.getProperty("line.separator")));
            // We append the permission info via the string builder
            message.append(getPermissionInfo());

            message.append(getEventLogInfo().replace("\n", System.getProperty("line.separator")));

            ArrayList<Uri> logUri = new ArrayList<Uri>();

            Intent sendIntent = null;

            // With a result, its recipient and subject address the mail.
            if (output != null)
            {
                sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { output.recipient });
                if (logUri.size() > 0)
                {
                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, logUri);
                }
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, output.subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message.toString());
            }
            else
            {
                // The subject is built from the device model and OS release; model X1 on release 9
                // gives "TestReport: Android [X1 9]".
                String subject = "TestReport: Android [" + android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE + "]";

                sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "testreport@support.example" });
                if (logUri.size() > 0)
                {
                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, logUri);
                }
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message.toString());
            }

            // The back stack is popped before the chooser starts, whether or not a mail client
            // exists.
            getBaseActivity().popBackStackToTag(new String[] { getFragmentTag() });

            // A null intent or a false result from canResolveIntent skips the chooser and shows
            // the no-mail message.
            if (sendIntent == null || !solredor.MobileVoip.ui.activities.BaseActivity.canResolveIntent(getBaseActivity(), sendIntent))
            {
                // No valid intent to send mail, show info
                getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.DiagnoseActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
            else
            {
                // Start with the share intent
                try
                {
                    // Counts one click for the diagnose analytics event before launching.
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Diagnose),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendDiagnose),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);

                    // The chooser result comes back to the activity with request code 1.
                    getBaseActivity().startActivityForResult(Intent.createChooser(sendIntent, getBaseResources().getString(R.string.DiagnoseActivity_TextSendMail)),
                            1);

                }
                catch (android.content.ActivityNotFoundException ex)
                {
                    getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.DiagnoseActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                }
                catch (Exception ex)
                {
                    Log2.logDebug("Diagnose", "Exception occured: " + ex.getMessage());
                }
            }

            // configStorage.clear runs after every send attempt, including when no mail client was
            // found; it is skipped only if an exception escapes the steps above.
            getApp().configStorage.clear();
        }
        finally
        {
            TraceScope.end();
            lock.myUnlock();
        }
    }

    /**
     * Apply an orientation lock in case we show two panes to avoid content
     * changes during the diagnose test.
     *
     * @param unlock
     *            True for unlock the orientation.
     */
    private void applyOrientationLock(boolean unlock)
    {
        // Only tablet layouts are affected; on other devices this returns at once.
        if (!getResources().getBoolean(R.bool.isTablet))
        {
            return;
        }

        if (unlock)
        {
            getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            return;
        }

        // Locks to the current orientation. Landscape becomes sensor landscape, so either
        // landscape side is allowed, and portrait becomes fixed portrait; any other value changes
        // nothing.
        final int orientation = getResources().getConfiguration().orientation;
        switch (orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    /**
     * Get the id of the layout.
     *
     * @return The id of the layout.
     */
    public static int getLayoutIds()
    {
        // onCreateView inflates the fragment from this layout id.
        return R.layout.fragment_diagnose;
    }
}
