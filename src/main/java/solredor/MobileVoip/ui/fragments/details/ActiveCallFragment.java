/*
 * Drives the screen shown during a VoIP call: it builds the call view, wires the microphone,
 * speaker, Bluetooth, dial-pad and hang-up buttons, and keeps the duration clock, charge, quality,
 * caller name and audio-route buttons up to date. Data comes from the application's call and media
 * handlers and from subscribed broadcasts for call state, charges, quality, Bluetooth and call
 * end. A headset-plug receiver and the proximity sensor are registered in onResume and released in
 * onPause. A one-second ticker on timerHandler redraws the duration. Ending a call runs through
 * scheduleEndCall, which uses a single delayed finish guarded by endScheduled.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import solredor.MobileVoip.NonWidgets.EchoTraceRecorder;
import solredor.MobileVoip.NonWidgets.VolumeChangeWatcher;
import solredor.MobileVoip.account.AppCommunicationControl;
import solredor.MobileVoip.account.AppSettings;
import solredor.MobileVoip.account.CallDirection;
import solredor.MobileVoip.account.CallManager;
import solredor.MobileVoip.account.VoipContacts;
import solredor.MobileVoip.account.MediaListener;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.audio.AudioController;
import solredor.MobileVoip.audio.AudioSettings2;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.VoipJumper.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;
import shared.MobileVoip.ProximityEvaluator;

/**
 * Inherits Bluetooth route and state handling from BlueToothControl, and receives volume changes
 * from the VolumeChangeWatcher that is created in onCreateView and registered in onStart.
 */
public class ActiveCallFragment extends BlueToothControl implements VolumeChangeWatcher.VolumeChangeListener
{
    /**
     * Static, so the greeting resource is looked up only by the first instance in the process and
     * shared by all later ones.
     */
    private static String greeting = null;

    /**
     * Reset to false each time the view is created.
     */
    boolean initialized;

    private TextView durationText;
    private TextView qualityText;
    private RatingBar qualityRating;
    private EditText numberField;
    private EditText numberOrNameField;
    private TextView callingStateText;
    private TextView callingChargeText;
    private TextView connectionFeeText;
    private ImageButton speakerButton;
    private ImageButton microphoneButton;
    private Button disconnectButton;
    private ImageButton dialerButton;
    private ImageButton bluetoothButton;
    private LinearLayout bluetoothLayout;
    private ImageView avatarView;

    /**
     * Created at the end of onCreateView. onStart registers it and onDestroy unregisters it, and
     * both check it for null first.
     */
    private VolumeChangeWatcher callStateHelper;

    private ImageButton digit1Button;
    private ImageButton digit2Button;
    private ImageButton digit3Button;
    private ImageButton digit4Button;
    private ImageButton digit5Button;
    private ImageButton digit6Button;
    private ImageButton digit7Button;
    private ImageButton digit8Button;
    private ImageButton digit9Button;
    private ImageButton digit0Button;

    private ImageButton starButton;
    private ImageButton poundButton;


    /**
     * Avatar lookup result for the current number, loaded under the CLock lock in onCreateView.
     */
    private VoipContacts.LookupResult contactInfo;

    //Broadcast - Headset
    HeadsetReceiver headsetReceiver;
    /**
     * Recreated together with headsetReceiver on every onResume and registered on the application
     * context, so onPause must unregister the same receiver instance.
     */
    IntentFilter headsetFilter;

    List<Sensor> proximitySensors;
    /**
     * Guarded by the proximityListener monitor. Sensor events that arrive while this is false are
     * dropped.
     */
    private boolean proximityRegistered = false;

    /**
     * Posts and removals of durationTicker happen inside synchronized blocks on this handler. Each
     * post is preceded by a removal, so at most one tick is pending.
     */
    private final Handler timerHandler = new Handler();

    SensorManager sensorManager = null;

    /**
     * Last state passed to updateCallState. It starts as null, so the first update always counts
     * as a change.
     */
    CallDirection.CallState callState = null;

    /**
     * Used only to run finishCallRunnable 1.5 seconds after scheduleEndCall.
     */
    private Handler delayHandler = new Handler();
    /**
     * Set by endCall so repeated hang-up taps do not stop the call again. It is cleared only when
     * a new view is created.
     */
    boolean endingCall = false;
    //Saves the state of the Audio Output device
    boolean headsetAndSpeakerInUse = false;
    /**
     * True while a wired headset is plugged in, and also on tablets after an unplug event.
     * Together with headsetAndSpeakerInUse it decides how the speaker button is drawn, and both
     * are saved across recreation.
     */
    boolean headsetInUse = false;
    /**
     * Makes scheduleEndCall post the finish once. finishCallRunnable clears it after it has run.
     */
    private boolean endScheduled = false;

    /**
     * Reused by updateDuration to build the clock text without allocating a builder on every tick.
     */
    private StringBuilder durationBuilder = new StringBuilder();

    /**
     * Handles proximity events by turning the screen lock on and off, and pauses the duration
     * clock while the screen is hidden.
     */
    final SensorEventListener proximityListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent)
        {
            // Locks the same monitor that onResume and onPause hold while they register and
            // unregister, so no event is handled halfway through a registration change.
            synchronized (proximityListener)
            {
                if (!proximityRegistered)
                {
                    // Ignore events, if proximity is not registered
                    return;
                }
                // Show releases the proximity lock and restarts the clock at once, but only for a
                // connected call. Hide stops the clock and then engages the lock, so no redraws
                // are posted while the screen is covered.
                switch (ProximityEvaluator.evaluate(sensorEvent))
                {
                    case Show:
                        TraceScope.logFormat(this, "ProximityEventListener - ************* SHOW SCREEN");
                        CallManager.getInstance().setProximityLock(getBaseActivity(), false);
                        // The zero delay makes the clock redraw right away when the screen comes
                        // back, instead of a second later.
                        synchronized (timerHandler)
                        {
                            if (getApp().callEventHandler.getCallState() == CallDirection.CallState.Connected)
                            {
                                timerHandler.postDelayed(durationTicker, 0);
                            }
                        }
                        break;
                    case Hide:
                        TraceScope.logFormat(this, "ProximityEventListener - ************* HIDE SCREEN");
                        synchronized (timerHandler)
                        {
                            timerHandler.removeCallbacks(durationTicker);
                        }
                        CallManager.getInstance().setProximityLock(getBaseActivity(), true);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i)
        {

        }
    };

    /**
     * Final step of ending a call, posted by scheduleEndCall. It clears the audio flags, starts
     * the echo trace, clears the call activities and re-arms scheduling.
     */
    private Runnable finishCallRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // If the application or media handler is null, the audio flags are left alone and only
            // a debug line is logged.
            if (!(getApp() == null || getApp().mediaHandler == null))
            {
                getApp().mediaHandler.getAudioState().speakerOn = false;
                getApp().mediaHandler.getAudioState().microphoneOn = false;
            }
            else
            {
                Log2.logDebug("FRAGMENT", "Application or MediaControl is empty. Something went wrong!");
            }

            EchoTraceRecorder.getInstance().startTrace();

            // Clears the activities through CallManager, using the hosting activity cast to
            // BaseActivity.
            CallManager.getInstance().clearActivities((BaseActivity) getActivity());
            // Cleared after the work is done, so a later scheduleEndCall can post a new finish.
            endScheduled = false;
        }
    };
    /**
     * Redraws the duration and re-posts itself one second later, so it repeats until a
     * removeCallbacks in onPause, scheduleEndCall or the proximity Hide case stops it.
     */
    private Runnable durationTicker = new Runnable()
    {
        @Override
        public void run()
        {
            updateDuration();

            // Removing before posting keeps a single pending tick, even when another path posted
            // one in the meantime.
            synchronized (timerHandler)
            {
                timerHandler.removeCallbacks(durationTicker);
                timerHandler.postDelayed(durationTicker, 1000);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log2.logInfo("VIEW", "Creating ActiveCall Fragment");

        // The string is loaded only while greeting is still null, which happens once per process.
        if (greeting == null)
        {
            greeting = getResources().getString(R.string.hello);
        }

        View view = inflater.inflate(getLayoutIds(), container, false);

        // On first creation there is no saved state, so the fragment arguments are used instead.
        // Both bundles use the same keys that onSaveInstanceState writes.
        if (savedInstanceState == null)
        {
            savedInstanceState = getArguments();
        }

        String setupCharge = null;
        String charge = null;

        // With neither a saved state nor arguments, the charges stay null and both headset flags
        // keep their false defaults.
        if (savedInstanceState != null)
        {
            setupCharge = savedInstanceState.getString("setupcharge");
            charge = savedInstanceState.getString("charge");
            headsetInUse = savedInstanceState.getBoolean("headsetInUse");
            headsetAndSpeakerInUse = savedInstanceState.getBoolean("headsetAndSpeakerInUse");
        }

        this.microphoneButton = (ImageButton) view.findViewById(R.id.imagebuttonmicrophone);
        this.microphoneButton.setColorFilter(ContextCompat.getColor(this.getBaseActivity(),
                R.color.ActiveCallImage));
        this.microphoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // At a volume level of 0, the tap opens the volume screen instead of toggling the
                // microphone.
                if (0 == AudioSettings2.getInstance().getVolumeLevel(true))
                {
                    getBaseActivity().replaceMainFragment(VolumeControlFragment.class);
                }
                else
                {
                    // Toggles the microphone first and then reads the new audio state, so the
                    // analytics event and the button reflect the state after the tap.
                    getApp().mediaHandler.toggleMicrophone();
                    MediaListener.AudioState audioState = getApp().mediaHandler.getAudioState();
                    if (audioState.microphoneOn)
                    {
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOff),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    }
                    else
                    {
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOn),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    }

                    updateAudioState(audioState);
                }
            }
        });

        this.dialerButton = (ImageButton) view.findViewById(R.id.imagebuttondialer2);
        if (null != this.dialerButton)
        {
            this.dialerButton.setColorFilter(ContextCompat.getColor(this.getBaseActivity(),
                    R.color.ActiveCallImage));

            this.dialerButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    //DTMF is only available in Portrait-mode.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    {
                        //Show Dialpad and hide Additional callinfo
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ShowDialer),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                        // Flips the dialer button's selection, then shows the dial pad when it is
                        // selected and the call info when it is not. Taps in landscape do nothing.
                        setButtonSelected(dialerButton, (!dialerButton.isSelected()));
                        setCallInfoVisible(dialerButton.isSelected());
                    }
                }
            });
        }

        bluetoothButton = (ImageButton) view.findViewById(R.id.imagebuttonbluetooth);
        bluetoothButton.setColorFilter(ContextCompat.getColor(this.getBaseActivity(),
                R.color.ActiveCallImage));
        bluetoothButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Bluetooth),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                // After toggling, routeAudioToBluetooth redraws the Bluetooth layout and buttons
                // from the new route state and turns the speaker off if Bluetooth became active.
                toggleBluetooth2();
                routeAudioToBluetooth();
            }
        });

        this.speakerButton = (ImageButton) view.findViewById(R.id.imagebuttonspeaker);
        this.speakerButton.setColorFilter(ContextCompat.getColor(this.getBaseActivity(),
                R.color.ActiveCallImage));
        this.speakerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Check if should switch off BT
                if (getAudioRouteState() == BlueToothControl.BluetoothAudioRouteState.Active)
                {
                    //Only switch BT-device OFF
                    toggleBluetooth2();
                }

                // If Bluetooth was active, it has just been switched off, so the speaker toggle
                // below changes the route from Bluetooth to speaker in one tap.
                MediaListener.AudioState audioState;

                getApp().mediaHandler.toggleSpeaker();
                audioState = getApp().mediaHandler.getAudioState();

                if (audioState.speakerOn)
                {
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOn),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                }
                else
                {
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOff),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                }

                updateAudioState(audioState);
            }
        });

        // The tap is ignored once endingCall is set, so stopCall is requested at most once per
        // view.
        this.disconnectButton = (Button) view.findViewById(R.id.imagebuttondisconnect);
        this.disconnectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!endingCall)
                {
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_EndCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    endCall();
                }
            }
        });

        // Both flags start over for each new view, which lets a recreated view hang up again.
        this.endingCall = false;
        this.initialized = false;
        this.numberField = (EditText) view.findViewById(R.id.number);
        this.numberOrNameField = (EditText) view.findViewById(R.id.number_or_name);
        this.avatarView = (ImageView) view.findViewById(R.id.imageviewAvatar);

        Log2.logInfo("FRAGMENT", "[" + getClass().getName() + "]onCreateView > textviewPhoneNumber: " + this.numberField);

        // We will update the Duration time possibly before it is working. Make sure it looks User-Friendly.
        this.durationText = (TextView) view.findViewById(R.id.textviewduration);
        // Any state other than Connected, Ended or Idle is treated as a call still being set up.
        // Those states show a zero clock and may warn about low volume. Every other state draws
        // the real duration.
        CallDirection.CallState currentState = getApp().callEventHandler.getCallState();

        // Always show the corresponding text for duration.
        if (currentState != CallDirection.CallState.Connected && currentState != CallDirection.CallState.Ended && currentState != CallDirection.CallState.Idle)
        {
            // Gives the clock a valid text before the call connects, because updateDuration only
            // has a start time once the call is connected.
            durationText.setText("0:00:00");

            int nRet = AudioSettings2.getInstance().getVolumeLevel(true);

            // A volume level from 0 through 59 shows a short centred low-volume toast. For
            // example, 45 shows it and 60 does not.
            if (nRet >= 0 && nRet < 60)
            {
                getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.VolumeControlActivity_ToastLowVolume),
                        Toast.LENGTH_SHORT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }
        }
        else
        {
            updateDuration();
        }

        this.qualityText = (TextView) view.findViewById(R.id.call_quality_text);

        if (qualityText != null)
        {
            qualityText.setText(getBaseResources().getString(R.string.AppMediaControl_NetworkQualityMeasuring));
            qualityText.setVisibility(View.VISIBLE);
        }

        this.qualityRating = (RatingBar) view.findViewById(R.id.call_quality_value);
        if (qualityRating != null)
        {
            qualityRating.setRating(0);
        }

        connectionFeeText = (TextView) view.findViewById(R.id.textviewConnectionFee);
        // A missing or empty setup charge leaves the fee view as the layout defines it. Missing
        // charge text hides the calling-charge view instead.
        if (setupCharge != null && !setupCharge.isEmpty() && connectionFeeText != null)
        {
            connectionFeeText.setText(setupCharge);
        }

        callingChargeText = (TextView) view.findViewById(R.id.textviewCallingCharge);
        if (callingChargeText != null)
        {
            if (charge != null && !charge.isEmpty())
            {
                callingChargeText.setText(charge);
            }
            else
            {
                callingChargeText.setVisibility(View.GONE);
            }
        }

        // Looked up by resource name instead of a generated id. Layouts without this view give
        // null, and every later use checks for that.
        this.callingStateText = (TextView) view.findViewById(getBaseResources().getIdentifier("textviewCallingState", "id", getPackageName()));

        if (callingStateText != null)
        {
            callingStateText.setVisibility(View.GONE);
        }

        // Draws the state that is current now and starts the clock if the call is already
        // connected.
        updateCallState(getApp().callEventHandler.getCallState());

        /* Bluetooth */
        this.bluetoothLayout = (LinearLayout) view.findViewById(R.id.linearLayoutBluetooth);

        /* DTMF */
        this.digit1Button = (ImageButton) view.findViewById(R.id.imagebutton1);
        // Each key turns off the click sound, sends its DTMF tone through the call handler and
        // then echoes the character into the visible number field. The nine keys below repeat this
        // pattern for their own characters.
        this.digit1Button.setSoundEffectsEnabled(false);
        this.digit1Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEventHandler.sendDtmf("1");
                appendDigit("1");
            }
        });

        this.digit2Button = (ImageButton) view.findViewById(R.id.imagebutton2);
        this.digit2Button.setSoundEffectsEnabled(false);
        this.digit2Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEventHandler.sendDtmf("2");
                appendDigit("2");
            }
        });

        this.digit3Button = (ImageButton) view.findViewById(R.id.imagebutton3);

        this.digit3Button.setSoundEffectsEnabled(false);
        this.digit3Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEventHandler.sendDtmf("3");
                appendDigit("3");
            }
        });

        this.digit4Button = (ImageButton) view.findViewById(R.id.imagebutton4);
        this.digit4Button.setSoundEffectsEnabled(false);
        this.digit4Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEventHandler.sendDtmf("4");
                appendDigit("4");
            }
        });

        this.digit5Button = (ImageButton) view.findViewById(R.id.imagebutton5);
        this.digit5Button.setSoundEffectsEnabled(false);
        this.digit5Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEventHandler.sendDtmf("5");
                appendDigit("5");
            }
        });

        this.digit6Button = (ImageButton) view.findViewById(R.id.imagebutton6);
        this.digit6Button.setSoundEffectsEnabled(false);
        this.digit6Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEventHandler.sendDtmf("6");
                appendDigit("6");
            }
        });

        this.digit7Button = (ImageButton) view.findViewById(R.id.imagebutton7);
        this.digit7Button.setSoundEffectsEnabled(false);
        this.digit7Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEventHandler.sendDtmf("7");
                appendDigit("7");
            }
        });

        this.digit8Button = (ImageButton) view.findViewById(R.id.imagebutton8);
        this.digit8Button.setSoundEffectsEnabled(false);
        this.digit8Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEventHandler.sendDtmf("8");
                appendDigit("8");
            }
        });

        this.digit9Button = (ImageButton) view.findViewById(R.id.imagebutton9);
        this.digit9Button.setSoundEffectsEnabled(false);
        this.digit9Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEventHandler.sendDtmf("9");
                appendDigit("9");
            }
        });

        this.digit0Button = (ImageButton) view.findViewById(R.id.imagebutton0);
        this.digit0Button.setSoundEffectsEnabled(false);
        this.digit0Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEventHandler.sendDtmf("0");
                appendDigit("0");
            }
        });

        this.poundButton = (ImageButton) view.findViewById(R.id.imagebuttonpound);
        this.poundButton.setSoundEffectsEnabled(false);
        this.poundButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEventHandler.sendDtmf("#");
                appendDigit("#");
            }
        });

        this.starButton = (ImageButton) view.findViewById(R.id.imagebuttonstar);
        this.starButton.setSoundEffectsEnabled(false);
        this.starButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callEventHandler.sendDtmf("*");
                appendDigit("*");
            }
        });

        // The name is shown separately only when it exists and differs from the number, ignoring
        // case. Otherwise the number takes the main field.
        String phoneNumber = getApp().callEventHandler.getPhoneNumber();
        String name = getApp().callEventHandler.getContactName();

        // Example: name "Home" and number "+4912" put "Home" in the main field, with the number
        // below it. A name equal to the number, or a null name, falls through to the number-only
        // branch.
        if (name != null && null != this.numberOrNameField &&
                name.compareToIgnoreCase(phoneNumber) != 0)
        {
            Log2.logInfo("ACTIVECALL", " -----====== SET Name: " + name + " AS PHONE NUMBER ======-----");

            this.numberOrNameField.setText(name);
            this.numberOrNameField.setTextIsSelectable(false);
            this.numberField.setText(phoneNumber);
            this.numberField.setVisibility(View.VISIBLE);
        }
        else if (null != this.numberOrNameField)
        {
            // The lower field is made INVISIBLE rather than GONE, so it keeps its space.
            // appendDigit reads this visibility to decide which field receives typed digits.
            Log2.logInfo("ACTIVECALL", " -----====== SET PhoneNumber: " + phoneNumber + " AS PHONE NUMBER ======-----");
            this.numberOrNameField.setText(phoneNumber);
            this.numberOrNameField.setTextIsSelectable(true);
            this.numberField.setText("");
            this.numberField.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Used by layouts that have no combined name field, where the number goes straight
            // into numberField.
            this.numberField.setText(phoneNumber);
            this.numberField.setVisibility(View.VISIBLE);
        }

        TextView call_type = (TextView) view.findViewById(R.id.call_type);
        if (call_type != null)
        {
            // For these two application types the call-type label is hidden. For other types it
            // stays as the layout defines it.
            if (getApp().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.SipGo ||
                    getApp().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi)
            {
                call_type.setVisibility(View.GONE);
            }
        }

        // Sets up the Bluetooth row and the speaker and microphone highlighting before the view is
        // returned.
        routeAudioToBluetooth();
        // Only created here. onStart registers it for the current audio stream.
        this.callStateHelper = new VolumeChangeWatcher(this.getContext());

        // The charge update and the avatar lookup run under the global CLock. The finally block
        // releases the lock even when a lookup throws.
        CLock.getInstance().myLock();
        try
        {
            updateCharge(getApp().callEventHandler.getSetupChargeText(),
                    getApp().callEventHandler.getChargeText()); // update ConnectionFeeText and CallingCharge

            contactInfo = getApp().dialerView.loadAvatar(getApp().callEventHandler.getPhoneNumber());
            if (contactInfo != null)
            {
                if (getApp().smsHandler.isEnabled(AppSettings.SettingKey.show_SmallContactAvatars) && contactInfo.smallAvatar != null)
                {
                    avatarView.setImageBitmap(contactInfo.smallAvatar);
                }
                // Checked after the small avatar, so when both settings are enabled the large
                // image replaces the small one.
                if (getApp().smsHandler.isEnabled(AppSettings.SettingKey.show_LargeContactAvatars) && contactInfo.largeAvatar != null)
                {
                    avatarView.setImageBitmap(contactInfo.largeAvatar);
                }
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        return view;
    }

    /**
     * Maps the Bluetooth route state to the visibility and enabled state of the Bluetooth row,
     * then redraws all audio buttons.
     */
    void routeAudioToBluetooth()
    {
        // *******************
        // Bluetooth button
        // *******************
        switch (getAudioRouteState())
        {
            // An active Bluetooth route turns the speaker off, so the audio does not go to both
            // outputs.
            case Active:
                bluetoothLayout.setVisibility(View.VISIBLE);
                bluetoothButton.setEnabled(true);

                //Bluetooth should override speaker
                if (getApp().mediaHandler.getAudioState().speakerOn)
                {
                    getApp().mediaHandler.toggleSpeaker();
                }
                break;

            case Inactive:
                bluetoothLayout.setVisibility(View.VISIBLE);
                bluetoothButton.setEnabled(true);
                break;

            case NotClickable:
                bluetoothLayout.setVisibility(View.VISIBLE);
                bluetoothButton.setEnabled(false);
                break;

            case Hide:
                bluetoothLayout.setVisibility(View.GONE);
                break;
        }

        // Redraws in every case, including Hide, so the speaker and microphone buttons match the
        // route that was just applied.
        updateAudioState(getApp().mediaHandler.getAudioState());
    }

    /**
     * Update the buttons based on Microphone enabled, and speaker enabled
     *
     * @param audioState Description of current audio Status
     **/
    public void updateAudioState(MediaListener.AudioState audioState)
    {
        // Microphone I/O
        setButtonSelected(microphoneButton, audioState.microphoneOn);

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        // Precedence: an active Bluetooth route, then a tablet without a wired headset, which
        // always shows the speaker as selected, then headset plus speaker, then the plain speaker
        // flag. Only the first and last branches redraw the Bluetooth button.
        if (getAudioRouteState() == BlueToothControl.BluetoothAudioRouteState.Active)
        {
            //Bluetooth device is active
            setButtonSelected(speakerButton, false);
            setButtonSelected(bluetoothButton, true);
        }
        else if (isTablet && !AudioController.getInstance().isWiredHeadsetOn())
        {
            // This branch leaves headsetAndSpeakerInUse unchanged.
            setButtonSelected(speakerButton, true);
        }
        //A headset is plugged in and the speaker is on.
        else if (this.headsetInUse && audioState.speakerOn)
        {
            // Remembers that the speaker was wanted while the headset was in, so HeadsetReceiver
            // keeps the speaker on at the next plug-in.
            this.headsetAndSpeakerInUse = true;
            setButtonSelected(speakerButton, true);
        }
        else
        {
            // The fallback clears headsetAndSpeakerInUse and deselects Bluetooth.
            setButtonSelected(speakerButton, audioState.speakerOn);
            setButtonSelected(bluetoothButton, false);
            this.headsetAndSpeakerInUse = false;
        }
    }

    /**
     * Swaps between the call-info pane and the dial pad. If either view is missing from the
     * layout, neither changes.
     */
    private void setCallInfoVisible(boolean showDTMF)
    {
        View callInfo = getView().findViewById(R.id.callinfo);
        View content = getView().findViewById(R.id.dtmf_pane);
        if (showDTMF)
        {
            if (null != callInfo && null != content)
            {
                callInfo.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (null != callInfo && null != content)
            {
                callInfo.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        //Register BroadcastReceiver
        this.headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // A new receiver is made on each resume and registered on the application context. onPause
        // unregisters it from that same context.
        this.headsetReceiver = new HeadsetReceiver();
        getActivity().getApplicationContext().registerReceiver(this.headsetReceiver, this.headsetFilter);
        //Register BroadcastReceiver

        CallDirection.CallState currentState = getApp().callEventHandler.getCallState();

        // Any state other than Ended or Idle counts as a live call. Only then are the screen flag
        // and the proximity sensor set up. Otherwise the view is closed.
        if (currentState != CallDirection.CallState.Ended && currentState != CallDirection.CallState.Idle)
        {
            // Writing the flags into the arguments bundle means a view rebuilt from arguments gets
            // them back through the fallback in onCreateView.
            Bundle fragmentArguments = getArguments();

            // The current headset flags are copied into the fragment arguments, so the arguments
            // never hold older values than the fields.
            if (fragmentArguments != null)
            {
                fragmentArguments.putBoolean("headsetInUse", this.headsetInUse);
                fragmentArguments.putBoolean("headsetAndSpeakerInUse", this.headsetAndSpeakerInUse);
            }

            updateAudioState(getApp().mediaHandler.getAudioState());
            // Keeps the screen on during a live call. onPause clears the flag.
            getBaseActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Connect the proximity sensor
            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            // Fetched on every resume. Only the first proximity sensor in the list is used.
            proximitySensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);

            synchronized (proximityListener)
            {
                // Registers only when proximity handling is enabled in the audio settings and a
                // sensor exists. onPause checks the same two conditions before unregistering.
                if (AudioSettings2.getInstance().isProximityEnabled())
                {
                    if (proximitySensors != null && proximitySensors.size() > 0)
                    {
                        TraceScope.logFormat(this, "onResume - REGISTER PROXIMITY LISTENER **************");
                        sensorManager.registerListener(proximityListener, proximitySensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
                        proximityRegistered = true;
                    }
                }
            }
        }
        else
        {
            // The fragment is looked up again by its class-name tag on the UI thread of
            // CallActivity.instance, and scheduleEndCall runs on whichever instance is found. If
            // none is found, nothing happens.
            if (!endScheduled)
            {
                // call is ended or invalid: We close the current view
                CallActivity.instance.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ActiveCallFragment fragment = (ActiveCallFragment) CallActivity.instance.getSupportFragmentManager().findFragmentByTag(ActiveCallFragment.class.getName());

                        if (null != fragment)
                        {
                            fragment.scheduleEndCall();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stops keeping the screen on and detaches the headset receiver and the clock, reversing
        // onResume.
        getBaseActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Unregisters the receiver created in the last onResume.
        getActivity().getApplicationContext().unregisterReceiver(headsetReceiver);
        synchronized (timerHandler)
        {
            timerHandler.removeCallbacks(durationTicker);
        }

        // Holds the listener monitor so that clearing proximityRegistered cannot overlap an event
        // that is being handled.
        synchronized (proximityListener)
        {
            if (AudioSettings2.getInstance().isProximityEnabled())
            {
                if (proximitySensors != null && proximitySensors.size() > 0)
                {
                    TraceScope.logFormat(this, "onStop - _UN_REGISTER PROXIMITY LISTENER **************");
                    sensorManager.unregisterListener(proximityListener);
                    proximityRegistered = false;
                }
            }
        }
    }

    /**
     * Saves the visible charge texts and the headset flags under the keys that onCreateView reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        savedInstanceState.putString("setupcharge", connectionFeeText.getText().toString());
        savedInstanceState.putString("charge", callingChargeText.getText().toString());
        savedInstanceState.putBoolean("headsetInUse", headsetInUse);
        savedInstanceState.putBoolean("headsetAndSpeakerInUse", headsetAndSpeakerInUse);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Registers for volume changes on the current call audio stream. The changes reach
     * onVolumeChanged.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (this.callStateHelper != null)
        {
            this.callStateHelper.register(AudioController.getInstance().getAudioStreamType(), this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Returns the hardware volume keys to the default stream and releases any proximity screen
        // lock, so the screen is not left locked after the call view is gone.
        getBaseActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

        CallManager.getInstance().setProximityLock(getBaseActivity(), false);
        if (this.callStateHelper != null)
        {
            this.callStateHelper.unregister();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Returns true only when the state changed to anything other than Connected. A change to
     * Connected, or a repeated Connected, restarts the clock and returns false. A repeated
     * non-Connected state does nothing and returns false. Example: Ringing after null gives true,
     * and then Connected gives false with the clock started.
     */
    public boolean updateCallState(CallDirection.CallState newState)
    {
        if (this.callState != newState)
        {
            if (this.callingStateText != null)
            {
                // The text comes from the call handler's current state, which can differ from the
                // newState argument.
                this.callingStateText.setText(getApp().callEventHandler.getCallState().toString());

                if (!this.callingStateText.isShown())
                {
                    this.callingStateText.setVisibility(View.VISIBLE);
                }
            }

            this.callState = newState;

            // The first tick comes one second after connection, and durationTicker then keeps
            // re-posting itself.
            if (newState == CallDirection.CallState.Connected)
            {
                synchronized (timerHandler)
                {
                    timerHandler.removeCallbacks(durationTicker);
                    timerHandler.postDelayed(durationTicker, 1000);
                }
            }
            else
            {
                // Returns before the final return, so the caller sees true for every real change
                // to a state other than Connected.
                return true;
            }
        }
        else if (newState == CallDirection.CallState.Connected)
        {
            // this should already be running but we will reinstate it anyway
            synchronized (timerHandler)
            {
                // Re-posting here is harmless, because the removal first leaves at most one
                // pending tick.
                timerHandler.removeCallbacks(durationTicker);
                timerHandler.postDelayed(durationTicker, 1000);
            }
        }

        return false;
    }

    /**
     * Called when the call ends, and handled the same way as the call-ended broadcast.
     */
    public void onCallEnded()
    {
        scheduleEndCall();
    }

    /**
     * The single way into call teardown for the broadcast, onCallEnded and onResume. The clock
     * always stops, but the finish is posted only once until it has run.
     */
    public void scheduleEndCall()
    {
        // Not wrapped in the timerHandler lock, unlike the other removals.
        timerHandler.removeCallbacks(durationTicker);

        if (!endScheduled)
        {
            // Waits 1.5 seconds before clearing the activities, which leaves the final state and
            // duration on screen briefly.
            delayHandler.postDelayed(finishCallRunnable, 1500);
            endScheduled = true;
        }
    }

    @Override
    public void onDestroyView()
    {
        Log2.logTrace("APPCOM", "[" + getClass().getName() + "] onDestroyView() > " + "m_bEndingCall: " + this.endingCall);
        // Logs the current call stack to trace what destroyed the view. Any failure while building
        // the log is swallowed, so teardown continues.
        try
        { Log2.logTrace("APPCOM", "Stack trace: " + Arrays.toString(Thread.currentThread().getStackTrace()).replace(",", ",\n")); }
        catch (Exception e)
        { }
        super.onDestroyView();
    }

    /**
     * Starts a user-requested hang-up. The audio flags are cleared locally and the call handler is
     * asked to stop. Closing the view happens later, through the call-ended path.
     */
    private void endCall()
    {
        Log2.logTrace("APPCOM", "[" + getClass().getName() + "] EndCall()");
        this.endingCall = true;

        // set speaker and microphone on to false.
        getApp().mediaHandler.getAudioState().speakerOn = false;
        getApp().mediaHandler.getAudioState().microphoneOn = false;

        // The echo trace starts here and again in finishCallRunnable.
        EchoTraceRecorder.getInstance().startTrace();

        getApp().callEventHandler.stopCall();
    }

    /**
     * Builds an H:MM:SS string from the connected time held by the call handler. Without a
     * connected time it shows 0:00:00.
     */
    private void updateDuration()
    {
        boolean hasCallStart = false;
        long callStart = 0L;

        MobileVoipApplication app = getApp();

        // A missing application or call handler only logs a debug line and leaves the clock at
        // zero.
        if (app != null)
        {
            AppCommunicationControl appCom = getApp().callEventHandler;

            if (appCom != null)
            {
                if (appCom.getCallConnectedTime() != null)
                {
                    callStart = appCom.getCallConnectedTime().getTime();
                    hasCallStart = true;
                }
            }
            else
            {
                Log2.logDebug("FRAGMENT", "Unable to get AppCommunicationControl");
            }
        }
        else
        {
            Log2.logDebug("FRAGMENT", "Unable to get MobileVoipApplication");
        }

        if (hasCallStart)
        {
            // Example: 3,725,000 ms gives hours 1, minutes 62 - 60 = 2 and seconds 3725 - 3600 -
            // 120 = 5. The text is "1:02:05".
            int millis = (int) (System.currentTimeMillis() - callStart);
            int hours = millis / (60 * 60 * 1000);
            int minutes = (millis / (1000 * 60)) - (hours * 60);
            int seconds = (millis / 1000) - (hours * 60 * 60) - (minutes * 60);

            // Hours are not padded, while minutes and seconds always get two digits.
            this.durationBuilder.setLength(0);
            this.durationBuilder.append(hours);
            this.durationBuilder.append(':');

            if (minutes < 10)
            {
                this.durationBuilder.append('0');
            }

            this.durationBuilder.append(minutes);
            this.durationBuilder.append(':');

            if (seconds < 10)
            {
                this.durationBuilder.append('0');
            }

            this.durationBuilder.append(seconds);

            if (this.durationText != null)
            {
                this.durationText.setText(this.durationBuilder.toString());
            }
        }
        else
        {
            // Used while the call is not yet connected, or when the handlers are unavailable.
            this.durationText.setText("0:00:00");
        }
    }

    /**
     * Subscribes to Bluetooth route requests, call-state numbers, charges, quality, call end and
     * Bluetooth button changes, then adds the subscriptions of the base class.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription)
    {
        subscription.subscribe("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST", new
                IntentDispatcher.IntentHandler()
                {
                    @Override
                    public void receive(Intent intent)
                    {
                        // A route request is acted on only while this fragment is visible and
                        // Bluetooth is on.
                        if (isVisible() && getBluetoothState() == BlueToothControl.BluetoothState.BluetoothOn)
                        {
                            requestBluetoothRoute();
                        }
                    }
                });

        subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                // A missing extra reads as -1 and is ignored. Any other number is converted to a
                // CallState and passed to updateCallState, whose return value is dropped here.
                int stateNumber = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1);
                if (-1 != stateNumber)
                {
                    updateCallState(CallDirection.CallState.fromInt(stateNumber));
                }
            }
        });

        subscription.subscribe("finerae.MobileVoip.BroadcastId.CHARGE", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                // Either extra may be missing. updateCharge hides the matching view when its text
                // is null or empty.
                updateCharge(intent.getStringExtra("solredor.MobileVoip.Value.SETUP_CHARGE"), intent.getStringExtra("solredor.MobileVoip.Value.CHARGE"));
            }
        });

        subscription.subscribe("finerae.MobileVoip.BroadcastId.QUALITY", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                // A missing quality number reads as 0, which updateQuality shows as one star.
                updateQuality(intent.getStringExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING"), intent.getStringExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING"),
                        intent.getIntExtra("solredor.MobileVoip.Value.QUALITY_INT", 0));
            }
        });

        subscription.subscribe("MobibleVoipApplication_Broadcast_Call_Ended", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                Log2.logInfo("FRAGMENT", String.format(Locale.US, "receive(BROADCAST_CALL_ENDED) > Removing ActiveCallDetailFragment with tag %s", getFragmentTag()));
                // Goes through scheduleEndCall, so repeated end broadcasts post only one finish.
                scheduleEndCall();
            }
        });

        subscription.subscribe("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                // Redraws the Bluetooth row and audio buttons whenever the Bluetooth button state
                // changes.
                routeAudioToBluetooth();
            }
        });

        // Called last, so this fragment's subscriptions are added before the base class adds its
        // own.
        super.registerBroadcastReceivers(subscription);
    }

    /**
     * Each text is shown when it is non-null and non-empty, and its view is hidden otherwise.
     * Neither view is null-checked here.
     */
    void updateCharge(String setupCharge, String charge)
    {
        if (setupCharge != null && setupCharge.compareTo("") != 0)
        {
            connectionFeeText.setText(setupCharge);
            connectionFeeText.setVisibility(View.VISIBLE);
        }
        else
        {
            connectionFeeText.setVisibility(View.GONE);
        }

        if (charge != null && charge.compareTo("") != 0)
        {
            callingChargeText.setText(charge);
            callingChargeText.setVisibility(View.VISIBLE);
        }
        else
        {
            callingChargeText.setVisibility(View.GONE);
        }
    }

    /**
     * The second string takes priority in the shared text view. The view is hidden only when both
     * strings are empty or null.
     */
    void updateQuality(String quality, String quality2, int qualityNum)
    {
        if (qualityText != null)
        {
            if (quality != null && quality.compareTo("") != 0)
            {
                qualityText.setText(quality);
                qualityText.setVisibility(View.VISIBLE);
            }
            else
            {
                qualityText.setVisibility(View.GONE);
            }

            // Example: "good" and "fair" end with "fair" shown. "good" and an empty string keep
            // "good". Two empty strings hide the view.
            if (quality2 != null && quality2.compareTo("") != 0)
            {
                qualityText.setText(quality2);
                qualityText.setVisibility(View.VISIBLE);
            }
            else if (quality == null || quality.compareTo("") == 0)
            {
                qualityText.setVisibility(View.GONE);
            }
        }

        // qualityNum is in range 0-10, where 10 is best quality and 0 is worst quality
        if (qualityRating != null)
        {
            // Maps 0-10 onto 1-5 stars: 0-1 gives 1, 2-4 gives 2, 5-6 gives 3, 7-9 gives 4 and 10
            // gives 5. Any number outside 0-10 leaves the rating unchanged.
            switch (qualityNum)
            {
                case 0:
                case 1:
                    qualityRating.setRating(1);
                    break;

                case 2:
                case 3:
                case 4:
                    qualityRating.setRating(2);
                    break;

                case 5:
                case 6:
                    qualityRating.setRating(3);
                    break;

                case 7:
                case 8:
                case 9:
                    qualityRating.setRating(4);
                    break;

                case 10:
                    qualityRating.setRating(5);
                    break;
            }
        }
    }

    /**
     * Inserts a typed dial-pad character at the cursor, or replaces the current selection with it,
     * in whichever number field is visible. The new text is then passed on as the dialer filter.
     */
    private void appendDigit(String digit)
    {
        EditText editText = this.numberField;

        // Matches the layout chosen in onCreateView. When numberField is hidden, the number lives
        // in numberOrNameField.
        if (this.numberField.getVisibility() != View.VISIBLE)
        {// If number-field is not shown, the edittext-views are switched!
            editText = this.numberOrNameField;
        }

        if (digit != null && !digit.isEmpty())
        {
            // Without focus, the cursor goes to the end, so the character is appended.
            if (!editText.hasFocus())
            {
                editText.setSelection(editText.length());
            }

            int startPosition = editText.getSelectionStart();
            int endPosition = editText.getSelectionEnd();
            final StringBuilder digitsBuilder;

            // Example: "123" with no focus puts the cursor at 3, inserts "4" and leaves the cursor
            // at 4.
            if (startPosition == endPosition)
            {
                digitsBuilder = new StringBuilder(editText.getText().toString());
                digitsBuilder.insert(startPosition, digit);
                editText.setText(digitsBuilder);
                // After an insertion, the cursor moves to just past the new character.
                startPosition++;
                editText.setSelection(startPosition);
                getApp().dialerView.setFilter(editText.getText().toString(), true);
            }
            else if (startPosition >= 0 && endPosition >= 0)
            {
                digitsBuilder = new StringBuilder(editText.getText().toString());

                // Example: "1234" with 1..3 selected and "9" typed gives "194", with the cursor at
                // 2. A selection that starts at or past the end changes nothing.
                if (digitsBuilder.length() > 0 && startPosition < digitsBuilder.length() &&
                        endPosition <= digitsBuilder.length())
                {
                    digitsBuilder.replace(startPosition, endPosition, digit);
                    editText.setText(digitsBuilder);
                    startPosition++;
                    editText.setSelection(startPosition);
                    getApp().dialerView.setFilter(editText.getText().toString(), true);
                }
            }
        }
    }

    /**
     * Passes each volume change on the watched stream to the audio controller.
     */
    @Override
    public void onVolumeChanged(int audioStreamType, int volume)
    {
        Log2.logInfo("CALL", "audioStreamType: " + audioStreamType + ", volume: " + volume);
        AudioController.getInstance().onVolumeChanged(volume);
    }

    /**
     * Keeps the selected state and tint together: the selected colour when on and the normal
     * colour when off.
     */
    private void setButtonSelected(ImageButton button, Boolean isSelected)
    {
        button.setSelected(isSelected);
        if (isSelected)
        {
            button.setColorFilter(ContextCompat.getColor(this.getBaseActivity(),
                    R.color.ActiveCallImageSelected));
        }
        else
        {
            button.setColorFilter(ContextCompat.getColor(this.getBaseActivity(),
                    R.color.ActiveCallImage));
        }
    }

    /**
     * Static, so the layout resource is available without an instance. onCreateView inflates it.
     */
    public static int getLayoutIds()
    {
        return R.layout.detail_fragment_activecall;
    }

    /**
     * Keeps the speaker and the headset flags in line with wired-headset plug events, then redraws
     * the audio buttons.
     */
    private class HeadsetReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reads the standard "state" extra of the plug broadcast: 0 means unplugged and 1
            // means plugged. A missing extra gives -1.
            int headsetState = intent.getIntExtra("state", -1);

            //Check if we have a tablet or not
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);

            // State is implemented same way on tablet and phone
            MediaListener.AudioState audioState = getApp().mediaHandler.getAudioState();

            // Values other than 0 and 1 change no flags. The buttons are still redrawn.
            switch (headsetState)
            {
                case 0:
                    //Off
                    Log2.logTrace("onreceive", "off");

                    // On a tablet, unplugging turns the speaker on and keeps headsetInUse true. On
                    // a phone, it only clears headsetInUse.
                    if (isTablet)
                    {
                        audioState.speakerOn = true;
                        getApp().mediaHandler.setSpeakerOn(true);
                        headsetInUse = true;		//used when pressing speaker to determine if	we are switching between speaker and earphone.
                    }
                    else
                    {
                        headsetInUse = false;
                    }
                    headsetAndSpeakerInUse = false;
                    break;
                case 1:
                    //On
                    Log2.logTrace("onreceive", "on");

                    // On plug-in, the speaker stays on only if it was on together with a headset
                    // before. Otherwise the audio goes to the headset.
                    if (headsetAndSpeakerInUse)
                    {
                        //The user wants the speaker to be on when headset is pluged in.
                        getApp().mediaHandler.setSpeakerOn(true);
                        audioState.speakerOn = true;
                    }
                    else
                    {
                        getApp().mediaHandler.setSpeakerOn(false);
                        audioState.speakerOn = false;
                    }
                    headsetInUse = true;
                    break;
            }
            // Redraws for every event, including unknown states.
            updateAudioState(audioState);
        }
    }

}
