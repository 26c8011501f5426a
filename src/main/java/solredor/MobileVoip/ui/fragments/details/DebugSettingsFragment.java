/*
 * Builds a debug screen that shows display metrics and lets a tester change audio options, an
 * enforced codec, trace outputs, test server overrides, a UDP disruption test and a countdown
 * timer, and open other detail screens. onCreateView inflates the layout and runs one setup method
 * per section; each looks up its views, seeds some of them from stored values and attaches
 * listeners. Trace and mic listeners take the CLock lock and write the configuration storage at
 * once, while the audio radio listeners write AudioSettings2 directly. Test server fields and the
 * codec choice are not saved per change: onResume fills them through loadSettings and onPause
 * writes them back through saveSettings. The setup methods must run before onResume, because
 * loadSettings reads the view fields and the codecs list they assign.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CGarleLin;
import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.Connections;
import GarleLin.Media.Media;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import solredor.MobileVoip.account.CallDirection;
import solredor.MobileVoip.audio.AudioSettings2;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.MobileVoip.trace.Tracer;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.TabButtonsController;
import solredor.VoipJumper.R;

import java.util.ArrayList;

/**
 * Debug settings: display metrics, audio options, enforced codec, traces,
 * test server settings and a few test tools.
 */

public class DebugSettingsFragment extends BaseDetailsFragment {

    /**
     * Labels filled once in showDisplayMetrics; each is null-checked there, so a layout without
     * one of them just skips that line of output.
     */
    private TextView resolutionText, scaleFactorText, dpiText;

    private CheckBox codecCheckBox;
    private Spinner codecSpinner;
    /**
     * Untyped list of Media.TCodec objects fetched when the view is built; the spinner adapter and
     * loadSettings both index into it, so it must be assigned before either of them runs.
     */
    private ArrayList codecs;

    /**
     * Countdown length in milliseconds, read with Integer.decode when Start is pressed.
     */
    private EditText timeInput;

    /**
     * Test server inputs; their text and the paired overrule checkboxes are filled in loadSettings
     * and compared with Connections in saveSettings.
     */
    private EditText addressInput;
    private EditText portInput;
    private EditText sipAddressInput;
    private EditText gatewayInput;
    private EditText vtpProxyInput;
    /**
     * These two values are not gated one by one: both follow the single sslVtpCheckBox.
     */
    private CheckBox sslCheckBox;
    private CheckBox vtpCheckBox;

    // The customSettingsCheckBox determines if the test server will be used
    private CheckBox customSettingsCheckBox;
    // The 6 checkBoxes discribe which fields of the test serverSettings will overrule
    private CheckBox addressCheckBox;
    private CheckBox portCheckBox;
    private CheckBox sipAddressCheckBox;
    private CheckBox gatewayCheckBox;
    private CheckBox vtpProxyCheckBox;
    private CheckBox sslVtpCheckBox; // Determines if SSL and VTP are overruled

    /**
     * Mirrors the EnableMicRecording flag in the configuration storage.
     */
    private CheckBox micRecordCheckBox;

    /**
     * Each trace checkbox maps to one enabled flag in the configuration storage, and its listener
     * refreshes the matching Tracer output.
     */
    private CheckBox logcatTraceCheckBox;
    private CheckBox fileTraceCheckBox;
    private CheckBox networkTraceCheckBox;
    /**
     * Address and port for network traces; both are saved on every edit, and the address must be
     * non-empty before network tracing can be switched on.
     */
    private EditText  networkTracesAddressInput;
    private EditText  tracesPortInput;

    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Echo canceller choice; the three buttons stand for the stored values -1, 0 and 1.
     */
    private RadioGroup echoCancellerGroup;
    private RadioButton echoCancellerOffRadio;
    private RadioButton echoCancellerVccbRadio;
    private RadioButton echoCancellerNativeRadio;

    /**
     * Audio method choice; the three buttons stand for the stored values -1, 1 and 0.
     */
    private RadioGroup audioMethodGroup;
    private RadioButton unknownAudioRadio;
    private RadioButton slesAudioRadio;
    private RadioButton javaAudioRadio;

    /**
     * Delay and duration passed to updateCallbackSession; loadSettings fills them from the
     * callback state's idle and recovery timeouts, or with 0 when there is no state.
     */
    private EditText udpDelayInput;
    private EditText udpDurationInput;

    private Button   timerStartButton;
    private Button   testAudioButton;
    private Button   javaCrashButton;
    /**
     * Holds the most recent timer so its own onFinish can reach it; each Start press assigns a new
     * one.
     */
    private CountDownTimer countDownTimer;

    /**
     * Sets the tab and body types inherited from the base class, which tag this fragment as the
     * DebugSettings body of the Call tab.
     */
    public DebugSettingsFragment() {
        m_eTabFragmentType = TabFragmentType.Call;
        m_eBodyFragmentType = BodyFragmentType.DebugSettings;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.logInfo("VIEW", "Creating DebugSettings Fragment");

        // Get the fragment view
        View fragmentView = inflater.inflate(getLayoutIds(), container, false);

        showDisplayMetrics(fragmentView);
        setupEchoCanceller(fragmentView);
        setupAudioMethod(fragmentView);
        setupCodecSpinner(fragmentView);
        setupMicRecording(fragmentView);
        setupTraces(fragmentView);
        // Only wires listeners and enabled states; the test server values themselves arrive later
        // from loadSettings in onResume.
        setupAddressFields(fragmentView);
        setupUdpDisruption(fragmentView);
        setupTimer(fragmentView);
        setupOverviewButton(fragmentView);
        setupEventListButton(fragmentView);
        setupAudioTestButton(fragmentView);
        setupCrashButton(fragmentView);

        return fragmentView;
    }

    /**
     * Reads the default display's metrics once and writes three labels: the pixel size, the
     * density with its bucket name, and densityDpi with the smallest width and the computed dp
     * size.
     */
    private void showDisplayMetrics(View fragmentView)
    {
        resolutionText = (TextView) fragmentView.findViewById(R.id.Resolution);
        scaleFactorText = (TextView) fragmentView.findViewById(R.id.ScaleFactor);
        dpiText = (TextView) fragmentView.findViewById(R.id.PixelsPerInch);
        DisplayMetrics metrics = new DisplayMetrics();
        getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if(resolutionText != null)
        {
            resolutionText.setText(getBaseResources().getString(R.string.debug_resolution)
                    + " " + Integer.toString(metrics.widthPixels) + " x " + Integer.toString(metrics.heightPixels));
        }

        if(scaleFactorText != null)
        {
            String densityText = "";

            // Buckets are tested from the lowest upper bound, so the first match wins: a density
            // of 2.625 fails the 2.0 test and lands in XXHDPI, while exactly 1.5 stays HDPI.
            if (metrics.density <= .75) {
                densityText = "LDPI";
            }
            else if (metrics.density <= 1.0) {
                densityText = "MDPI";
            }
            else if (metrics.density <= 1.5) {
                densityText = "HDPI";
            }
            else if (metrics.density <= 2.0) {
                densityText = "XHDPI";
            }
            else if (metrics.density <= 3.0) {
                densityText = "XXHDPI";
            }
            else if (metrics.density <= 4.0) {
                densityText = "XXXHDPI";
            }
            else if (metrics.density > 4.0) {
                // Any density above 4.0 gets this label, so every ordinary density value ends with
                // a bucket name.
                densityText = "UNKNOWN";
            }

            scaleFactorText.setText(getBaseResources().getString(R.string.debug_scalefactor)
                    + " " + Float.toString(metrics.density) + " (" + densityText + ")");
        }

        if(dpiText != null)
        {
            // Converts pixels to dp by dividing by density: 1080 x 1920 pixels at density 3.0
            // gives 360 x 640 dp.
            float dpHeight = metrics.heightPixels / metrics.density;
            float dpWidth = metrics.widthPixels / metrics.density;

            // Logged under the METRICS tag each time the view is built, independent of whether the
            // label exists.
            Log2.logError("METRICS", "Width: dp" + dpWidth + " Height: " + dpHeight + "dp");

            // Taken from the resource configuration rather than computed here, so it is shown
            // beside the computed dp size for comparison and the two can differ.
            int configSW = getResources().getConfiguration().smallestScreenWidthDp;

            dpiText.setText(getBaseResources().getString(R.string.debug_dpi)
                    + " " + Integer.toString(metrics.densityDpi)
                    + " ( sw" + configSW + "dp -> " + dpWidth + " x " + dpHeight + " )");
        }
    }

    /**
     * Checks the radio matching the stored echo canceller value before any listener is attached,
     * so this initial check does not write the value back; a stored value other than -1, 0 or 1
     * leaves no radio checked.
     */
    private void setupEchoCanceller(View fragmentView)
    {
        echoCancellerGroup = (RadioGroup)fragmentView.findViewById(R.id.RadioGroup_EchoCanceller);
        int echoCanceller = AudioSettings2.getInstance().getEchoCanceller();
        // -1: off, 0: VCCB, 1: native
        switch (echoCanceller) {
            case -1:
                echoCancellerGroup.check(R.id.RadioButton_EC_Off);
                break;
            case 0:
                echoCancellerGroup.check(R.id.RadioButton_EC_VCCB);
                break;
            case 1:
                echoCancellerGroup.check(R.id.RadioButton_EC_Native);
                break;
        }

        echoCancellerOffRadio = (RadioButton)fragmentView.findViewById(R.id.RadioButton_EC_Off);
        // Only the newly checked button writes; the radio group also unchecks the previous one,
        // which fires with isChecked false and is ignored.
        echoCancellerOffRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {//for changes in status
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AudioSettings2.getInstance().setEchoCanceller(-1);
                }
            }
        });

        echoCancellerVccbRadio = (RadioButton)fragmentView.findViewById(R.id.RadioButton_EC_VCCB);
        echoCancellerVccbRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {//for changes in status
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AudioSettings2.getInstance().setEchoCanceller(0);
                }
            }
        });

        echoCancellerNativeRadio = (RadioButton)fragmentView.findViewById(R.id.RadioButton_EC_Native);
        // The native option is offered only from API level 11 (Honeycomb) on; older devices get a
        // disabled button with no listener, so it can never store 1.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            echoCancellerNativeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {//for changes in status
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        AudioSettings2.getInstance().setEchoCanceller(1);
                    }
                }
            });
        } else {
            echoCancellerNativeRadio.setEnabled(false);
        }
    }

    /**
     * Same pattern as the echo canceller: the group is checked from AudioSettings2 first, then
     * listeners are attached, so loading never writes back.
     */
    private void setupAudioMethod(View fragmentView)
    {
        int audioMethod = AudioSettings2.getInstance().getAudioMethod();
        audioMethodGroup = (RadioGroup)fragmentView.findViewById(R.id.RadioGroup_AudioMethode);
        // -1: unknown, 1: SLES, 0: Java
        if (audioMethod == -1) {
            audioMethodGroup.check(R.id.RadioButton_UnknownAudioMethode);
        }
        // The three tests are exclusive by value; a stored value outside -1, 0 and 1 leaves the
        // group unchecked.
        if (audioMethod == 1) {
            audioMethodGroup.check(R.id.RadioButton_SLESAudioMethode);
        }
        if (audioMethod == 0) {
            audioMethodGroup.check(R.id.RadioButton_JavaAudioMethode);
        }

        unknownAudioRadio = (RadioButton)fragmentView.findViewById(R.id.RadioButton_UnknownAudioMethode);
        unknownAudioRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {//for changes in status
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AudioSettings2.getInstance().setAudioMethod(-1);
                }
            }
        });

        slesAudioRadio = (RadioButton)fragmentView.findViewById(R.id.RadioButton_SLESAudioMethode);
        slesAudioRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {//for changes in status
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AudioSettings2.getInstance().setAudioMethod(1);
                }
            }
        });

        javaAudioRadio = (RadioButton)fragmentView.findViewById(R.id.RadioButton_JavaAudioMethode);
        javaAudioRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {//for changes in status
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AudioSettings2.getInstance().setAudioMethod(0);
                }
            }
        });
    }

    /**
     * Fetches the supported codec list under CLock, then, only when the layout has a spinner,
     * tints it and installs an adapter that reads straight from that list.
     */
    private void setupCodecSpinner(View fragmentView) {
        CLock.getInstance().myLock();
        try {
            // The list is read under the lock because Media is shared engine state also touched
            // from other CLock-guarded calls in this class.
            codecs = Media.getInstance().GetSupportedCodecs();
        } finally {
            CLock.getInstance().myUnlock();
        }

        codecCheckBox = (CheckBox) fragmentView.findViewById(R.id.Codec_checkbox);
        codecSpinner = (Spinner) fragmentView.findViewById(R.id.Codec_spinner);

        if (codecSpinner != null) {

            // Tint the spinner background with the content image colour

            codecSpinner.getBackground().setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);
            // Hand-written adapter over codecs: every row is a plain TextView showing the codec
            // description with the codec object kept as its tag, and the same row is used for the
            // drop-down.
            codecSpinner.setAdapter(new SpinnerAdapter() {
                @Override
                public boolean isEmpty() {
                    return codecs.isEmpty();
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Reuses a recycled row when the spinner offers one; the cast holds because
                    // this adapter only creates TextViews and reports a single view type.
                    TextView rowView = (TextView) convertView;
                    if (null == rowView) {
                        rowView = new TextView(getActivity());
                    }
                    Media.TCodec codec = (Media.TCodec) codecs.get(position);

                    rowView.setText(codec.getDescription());
                    rowView.setTag(codec);

                    return rowView;
                }

                @Override
                public long getItemId(int position) {
                    Object item = codecs.get(position);
                    // Ids come from each codec object's hashCode; since hasStableIds returns
                    // false, the spinner does not rely on them staying the same.
                    return item.hashCode();
                }

                @Override
                public Object getItem(int position) {
                    return codecs.get(position);
                }

                @Override
                public int getCount() {
                    return codecs.size();
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    return getView(position, convertView, parent);
                }

                @Override
                public int getItemViewType(int position) {
                    return 0;
                }

                @Override
                public int getViewTypeCount() {
                    return 1;
                }

                @Override
                public void registerDataSetObserver(DataSetObserver observer) {
                }

                @Override
                public void unregisterDataSetObserver(DataSetObserver observer) {
                }

                @Override
                public boolean hasStableIds() {
                    return false;
                }
            });
        }
    }

    /**
     * Seeds the checkbox from EnableMicRecording, false when absent, before the listener exists;
     * each later change is written back under CLock inside a trace scope.
     */
    public void setupMicRecording(View fragmentView)  {

        // Capturing mic audio
        micRecordCheckBox = (CheckBox) fragmentView.findViewById(R.id.RecordMic_checkbox);
        micRecordCheckBox.setChecked((getApp().configStorage.getBoolean("EnableMicRecording", false)));
        micRecordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The lock is taken before the trace scope begins and released after it ends, both in
            // finally, so an exception from the storage still releases them.
            CLock.getInstance().myLock();
            TraceScope.begin();
            try {
                getApp().configStorage.putBoolean("EnableMicRecording", isChecked);
            } finally {
               TraceScope.end();
               CLock.getInstance().myUnlock();
            }
            }
        });
    }

    /**
     * Sets up three trace outputs: logcat and file traces are plain flags saved on each toggle,
     * while network traces need an address and a port that are validated before the flag can be
     * turned on.
     */
    private void setupTraces(View fragmentView)  {

        // ### Trace checkboxes ###

        logcatTraceCheckBox = (CheckBox)  fragmentView.findViewById(R.id.checkbox_logcattrace);
        fileTraceCheckBox = (CheckBox)    fragmentView.findViewById(R.id.checkbox_filetrace);
        networkTraceCheckBox = (CheckBox) fragmentView.findViewById(R.id.checkbox_networktrace);

        // ### Network trace settings ###

        networkTracesAddressInput = (EditText) fragmentView.findViewById(R.id.edittext_networktraces_adress);
        tracesPortInput = (EditText) fragmentView.findViewById(R.id.edittext_networktraces_port);

        // Initialize values

        networkTracesAddressInput.setText(getApp().configStorage.getString("NetworkTraces_IP", ""));
        // The port falls back to 7600 when none is stored; the address falls back to empty, which
        // the enable check below rejects.
        tracesPortInput.setText(Integer.toString(getApp().configStorage.getInt("NetworkTraces_port", 7600)));

        // Now that the values are set -> then check its checkBox

        networkTraceCheckBox.setChecked(getApp().configStorage.getBoolean("NetworkTraces_enabled", false));

        // Network settings

        networkTraceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Enabling checks the address, then the port text, then stores the address, then
            // parses the port; an empty address, an empty port or a port Integer.parseInt rejects
            // (such as 76a0) shows a short toast, unchecks the box and returns. Because the
            // address is stored before parsing, a bad port still leaves the new address saved with
            // tracing off.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                CLock.getInstance().myLock();
                TraceScope.begin();

                try {
                    if (isChecked)
                    {
                        // No IP adress filled in?
                        if (networkTracesAddressInput.getText().toString().isEmpty())
                        {
                            getApp().userAccountHandler.showMessage("Before enabling network traces fill in the IP-adress field",
                                    Toast.LENGTH_SHORT, Gravity.CENTER);
                            // The box is unchecked so the screen matches the stored state; on this
                            // path the NetworkTraces_enabled flag is not written.
                            networkTraceCheckBox.setChecked(false);

                            return;
                        }

                        // No port filled in?
                        if (tracesPortInput.getText().toString().isEmpty())
                        {
                            getApp().userAccountHandler.showMessage("Before enabling network traces fill in the port field",
                                    Toast.LENGTH_SHORT, Gravity.CENTER);

                            networkTraceCheckBox.setChecked(false);

                            return;
                        }

                        // Store networkTraces settings
                        getApp().configStorage.putString("NetworkTraces_IP",
                                networkTracesAddressInput.getText().toString());
                        int port;
                        try {
                            // parseInt accepts only plain decimal text here, so hex text like 0x10
                            // is rejected, unlike the Integer.decode used for the test server
                            // port.
                            port = Integer.parseInt(tracesPortInput.getText().toString());
                        } catch (NumberFormatException nfe) {
                            getApp().userAccountHandler.showMessage("Before enabling network traces fill in a valid port",
                                    Toast.LENGTH_SHORT, Gravity.CENTER);
                            networkTraceCheckBox.setChecked(false);
                            return;
                        }
                        getApp().configStorage.putInt("NetworkTraces_port", port);

                        // Tracer.refreshNetwork is called only after address, port and flag are
                        // all stored.
                        getApp().configStorage.putBoolean("NetworkTraces_enabled", true);
                        Tracer.getInstance().refreshNetwork();

                    } else {

                        // Uncheck the box and store network traces as disabled
                        networkTraceCheckBox.setChecked(false);
                        // Disabling keeps the stored address and port, so switching back on reuses
                        // them if the fields still hold text.
                        getApp().configStorage.putBoolean("NetworkTraces_enabled", false);
                        Tracer.getInstance().refreshNetwork();
                    }
                } finally {
                    TraceScope.end();
                    CLock.getInstance().myUnlock();
                }
            }
        });

        // ### Is logcat enabled? ###

        logcatTraceCheckBox.setChecked(getApp().configStorage.getBoolean("LogCatTraces_enabled", true));
        logcatTraceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                CLock.getInstance().myLock();
                TraceScope.begin();

                try {
                    // Store Logcat trace values
                    getApp().configStorage.putBoolean("LogCatTraces_enabled", isChecked);
                    // Called after the flag is stored, in the same locked scope.
                    Tracer.getInstance().refreshLogCat();

                } finally {
                    TraceScope.end();
                    CLock.getInstance().myUnlock();
                }
            }
        });

        // ### Is file trace enabled? ###

        fileTraceCheckBox.setChecked(getApp().configStorage.getBoolean("FileTraces_enabled", false));
        fileTraceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                CLock.getInstance().myLock();
                TraceScope.begin();

                try {
                    // Store file trace value
                    getApp().configStorage.putBoolean("FileTraces_enabled", isChecked);
                    // Called after the flag is stored, in the same locked scope.
                    Tracer.getInstance().refreshFile();
                } finally {
                    TraceScope.end();
                    CLock.getInstance().myUnlock();
                }
            }
        });

        // ### Save the IP-adress whenever its text changes ###

        networkTracesAddressInput.addTextChangedListener(new TextWatcher()
        {
            // Each keystroke stores the address and refreshes the network tracer, whether or not
            // network tracing is on; the watcher is added after the initial setText, so loading
            // the stored value does not trigger it.
            @Override
            public void afterTextChanged(Editable s)
            {
                CLock.getInstance().myLock();
                TraceScope.begin();

                try {
                    getApp().configStorage.putString("NetworkTraces_IP",
                         networkTracesAddressInput.getText().toString());

                    Tracer.getInstance().refreshNetwork();

                } finally {
                    TraceScope.end();
                    CLock.getInstance().myUnlock();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        // ### Save the port whenever its text changes ###

        tracesPortInput.addTextChangedListener(new TextWatcher()
        {
            // Text parseInt rejects, including an empty field mid-edit, leaves the previously
            // stored port in place; the return inside the try still runs finally, so lock and
            // trace scope are released.
            @Override
            public void afterTextChanged(Editable s)
            {
                CLock.getInstance().myLock();
                TraceScope.begin();

                try {
                    // Ignore text that is not a valid port number

                    int port = 0;

                    try {
                        port = Integer.parseInt(tracesPortInput.getText().toString());
                    }
                    catch(NumberFormatException nfe)
                    {
                        return;
                    }

                    getApp().configStorage.putInt("NetworkTraces_port", port);

                    Tracer.getInstance().refreshNetwork();
                } finally {
                    TraceScope.end();
                    CLock.getInstance().myUnlock();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });
    }

    /**
     * Wires the enable rules of the test server section: the custom settings box enables the six
     * overrule boxes, and each overrule box enables its own input, with sslVtpCheckBox enabling
     * both the SSL and VTP boxes.
     */
    private void setupAddressFields(View fragmentView)  {

        // ---------------------------------------------------- Test Server Settings (start) ----------------------------------------------------

        // Obtain all EditTexts that discribe the test server Settings.
        addressInput      = (EditText) fragmentView.findViewById(R.id.Input_Address);
        portInput         = (EditText) fragmentView.findViewById(R.id.Input_Port);
        sipAddressInput   = (EditText) fragmentView.findViewById(R.id.Input_Address_SP);
        gatewayInput      = (EditText) fragmentView.findViewById(R.id.Input_Gateway);
        vtpProxyInput     = (EditText) fragmentView.findViewById(R.id.Input_VTP_Proxy);
        sslCheckBox       = (CheckBox) fragmentView.findViewById(R.id.SSL_checkbox);
        vtpCheckBox       = (CheckBox) fragmentView.findViewById(R.id.VTP_checkbox);

        // Set up the listener for the customSettingsCheckBox
        customSettingsCheckBox = (CheckBox) fragmentView.findViewById(R.id.use_custom_settings_checkbox);
        customSettingsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The listener uses the overrule checkboxes assigned further down; this works because
            // it can only fire after this method returns, from a user tap or from loadSettings.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enabling this custom settings checkbox will also enable the individual checkboxes.
                if (!isChecked)
                {
                    addressInput.setEnabled(false);
                    portInput.setEnabled(false);
                    sipAddressInput.setEnabled(false);
                    gatewayInput.setEnabled(false);
                    vtpProxyInput.setEnabled(false);
                    addressCheckBox.setEnabled(false);
                    portCheckBox.setEnabled(false);
                    sipAddressCheckBox.setEnabled(false);
                    gatewayCheckBox.setEnabled(false);
                    vtpProxyCheckBox.setEnabled(false);
                    sslVtpCheckBox.setEnabled(false);
                    sslCheckBox.setEnabled(false);
                    vtpCheckBox.setEnabled(false);
                }
                else
                {// We set all the individual checkboxes to enabled state
                    // Only the overrule boxes are enabled outright; each input then follows its
                    // own box, so an unchecked overrule keeps its field greyed out.
                    addressCheckBox.setEnabled(true);
                    portCheckBox.setEnabled(true);
                    sipAddressCheckBox.setEnabled(true);
                    gatewayCheckBox.setEnabled(true);
                    vtpProxyCheckBox.setEnabled(true);
                    sslVtpCheckBox.setEnabled(true);
                    // After that we 'en/disable' the individual settings fields according to the individual settings.
                    addressInput.setEnabled(addressCheckBox.isChecked());
                    portInput.setEnabled(portCheckBox.isChecked());
                    sipAddressInput.setEnabled(sipAddressCheckBox.isChecked());
                    gatewayInput.setEnabled(gatewayCheckBox.isChecked());
                    vtpProxyInput.setEnabled(vtpProxyCheckBox.isChecked());
                    // SSL and VTP checkboxes use a single common boolean to determine appearance
                    sslCheckBox.setEnabled(sslVtpCheckBox.isChecked());
                    vtpCheckBox.setEnabled(sslVtpCheckBox.isChecked());
                }
            }
        });

        // Each overrule checkbox enables its own field
        addressCheckBox = (CheckBox) fragmentView.findViewById(R.id.Input_Address_checkbox);
        addressCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Each overrule box toggles only its own input and ignores the master box; while the
            // master is off the overrule boxes are disabled, so a user cannot reach this listener
            // then.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked)
                    { addressInput.setEnabled(false); }
                else
                    { addressInput.setEnabled(true); }
            }
        });

        portCheckBox = (CheckBox) fragmentView.findViewById(R.id.Input_Port_checkbox);
        portCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked)
                    { portInput.setEnabled(false); }
                else
                    { portInput.setEnabled(true); }
            }
        });

        sipAddressCheckBox = (CheckBox) fragmentView.findViewById(R.id.Input_Address_SP_checkbox);
        sipAddressCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked)
                    { sipAddressInput.setEnabled(false); }
                else
                    { sipAddressInput.setEnabled(true); }
            }
        });

        gatewayCheckBox = (CheckBox) fragmentView.findViewById(R.id.Input_Gateway_checkbox);
        gatewayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked)
                    { gatewayInput.setEnabled(false); }
                else
                    { gatewayInput.setEnabled(true); }
            }
        });

        vtpProxyCheckBox = (CheckBox) fragmentView.findViewById(R.id.Input_VTP_Proxy_checkbox);
        vtpProxyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked)
                    { vtpProxyInput.setEnabled(false); }
                else
                    { vtpProxyInput.setEnabled(true); }
            }
        });

        sslVtpCheckBox = (CheckBox) fragmentView.findViewById(R.id.Input_SSL_VTP_checkbox);
        // Turns both the SSL and VTP boxes on or off together.
        sslVtpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked)
                    { sslCheckBox.setEnabled(false); vtpCheckBox.setEnabled(false); }
                else
                    { sslCheckBox.setEnabled(true); vtpCheckBox.setEnabled(true); }
            }
        });

        // Finally, set the fields to appropriate status
        if (customSettingsCheckBox.isChecked())
        {// Individual checkboxes are enabled; the fields follow their checkboxes.
            // The master box still holds its layout default here, since stored values come later;
            // this block repeats the listener's two branches so the section starts consistent.
            addressCheckBox.setEnabled(true);
            portCheckBox.setEnabled(true);
            sipAddressCheckBox.setEnabled(true);
            gatewayCheckBox.setEnabled(true);
            vtpProxyCheckBox.setEnabled(true);
            sslVtpCheckBox.setEnabled(true);
            // The editText fields are set according the checkBoxes
            addressInput.setEnabled(addressCheckBox.isChecked());
            portInput.setEnabled(portCheckBox.isChecked());
            sipAddressInput.setEnabled(sipAddressCheckBox.isChecked());
            gatewayInput.setEnabled(gatewayCheckBox.isChecked());
            vtpProxyInput.setEnabled(vtpProxyCheckBox.isChecked());
            // Both SSL And VTP checkboxes depend on the same condition.
            sslCheckBox.setEnabled(sslVtpCheckBox.isChecked());
            vtpCheckBox.setEnabled(sslVtpCheckBox.isChecked());
        }
        else
        {// All fields are disabled, including the overrule checkboxes
            addressInput.setEnabled(false);
            portInput.setEnabled(false);
            sipAddressInput.setEnabled(false);
            gatewayInput.setEnabled(false);
            vtpProxyInput.setEnabled(false);
            addressCheckBox.setEnabled(false);
            portCheckBox.setEnabled(false);
            sipAddressCheckBox.setEnabled(false);
            gatewayCheckBox.setEnabled(false);
            vtpProxyCheckBox.setEnabled(false);
            sslVtpCheckBox.setEnabled(false);
            sslCheckBox.setEnabled(false);
            vtpCheckBox.setEnabled(false);
        }

        //------------------------------------------------- Test Server Settings (end) ---------------------------------------------------------------------
    }

    /**
     * Set passes the delay and duration to updateCallbackSession and Clear passes 0 and 0, both
     * under CLock; any Throwable, including NumberFormatException from empty or non-numeric text,
     * is only logged at debug level.
     */
    private void setupUdpDisruption(View fragmentView)
    {
        udpDelayInput = (EditText)fragmentView.findViewById(R.id.inputSetUdpDiruptionDelay);
        udpDurationInput = (EditText)fragmentView.findViewById(R.id.inputSetUdpDiruptionDuration);

        Button buttonSet = (Button)fragmentView.findViewById(R.id.ButtonetUdpDiruptionSet);
        buttonSet.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(android.view.View v)
            {
                CLock.getInstance().myLock();
                try {
                    // Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so 010
                    // reads as 8; if either parse fails the call is not made.
                    getApp().callEventHandler.updateCallbackSession(Integer.decode(udpDelayInput.getText().toString()), Integer.decode(udpDurationInput.getText().toString()));
                }
                catch (Throwable e)
                {
                    Log2.logDebugException("SetTestCallUdpDisruption", e);
                }
                finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        Button buttonClear = (Button)fragmentView.findViewById(R.id.ButtonetUdpDiruptionClear);
        buttonClear.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(android.view.View v)
            {
                CLock.getInstance().myLock();
                try {
                    getApp().callEventHandler.updateCallbackSession(0, 0);
                }
                catch (Throwable e)
                {
                    Log2.logDebugException("SetTestCallUdpDisruption CLEAR", e);
                }
                finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    /**
     * Start builds and starts a CountDownTimer for the entered number of milliseconds and marks
     * timerIndicator active; onFinish marks it inactive again. Any failure, such as text decode
     * rejects, is swallowed, so no timer starts and the indicator is left as it was.
     */
    private void setupTimer(View fragmentView)  {
        timeInput = (EditText) fragmentView.findViewById(R.id.inputSetTime);

        // Timer start
        timerStartButton = (Button) fragmentView.findViewById(R.id.ButtonTimerStart);
        timerStartButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                CLock.getInstance().myLock();
                try {
                    // CountDownTimer takes the total length and the tick interval in milliseconds:
                    // input 5000 gives a five-second countdown ticking every 1 ms into an empty
                    // onTick.
                    countDownTimer = new CountDownTimer(Integer.decode(timeInput.getText().toString()), 1) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            // onFinish runs later on the thread's looper, after onClick has
                            // released the lock, so it takes CLock again itself.
                            CLock.getInstance().myLock();
                            try {
                                getApp().timerIndicator.setActive(false);
                                countDownTimer.cancel();
                            } catch (Throwable e) {
                            } finally {
                                CLock.getInstance().myUnlock();
                            }
                        }
                    };

                    countDownTimer.start();
                    // The indicator is set only after start returns, so a failure while starting
                    // leaves it unchanged.
                    getApp().timerIndicator.setActive(true);
                } catch (Throwable e) {
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }

        });
    }

    /**
     * Opens an OverviewDetailFragment through the host listener with no bundle; failures while
     * wiring or clicking are logged rather than thrown.
     */
    private void setupOverviewButton(View fragmentView)  {
        try{
            Button overviewShowButton = (Button) fragmentView.findViewById(R.id.ButtonShowOverview);

            overviewShowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // m_onItemSelectedListener is null after onDetach; a click then throws
                        // inside this try and is only logged.
                        m_onItemSelectedListener.onDisplayDetailFragment(null, DebugSettingsFragment.this, new OverviewDetailFragment(), null, false);
                    } catch (Throwable e) {
                        Log2.logDebugWithError("MobileVoip", "", e);
                    }
                }
            });
        }
        catch(Throwable t)
        {
            Log2.logDebugException("mobilevoip", t);
        }
    }

    /**
     * Same pattern as the overview button, but the click goes through openEventList.
     */
    private void setupEventListButton(View fragmentView)  {
        try{
            Button overviewShowButton = (Button) fragmentView.findViewById(R.id.ButtonShowEventList);

            overviewShowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        openEventList();
                    } catch (Throwable e) {
                        Log2.logDebugWithError("MobileVoip", "", e);
                    }
                }
            });
        }
        catch(Throwable t)
        {
            Log2.logDebugException("mobilevoip", t);
        }
    }

    /**
     * Builds a bundle with ListType set to the Events list value and ClientId set to the sNumber
     * of a freshly built CUniqueNr, then asks the host to show an EventListDetailFragment; called
     * directly, any exception reaches the caller.
     */
    public void openEventList() {
        IConfigurationStorage.CUniqueNr id = new IConfigurationStorage.CUniqueNr();
        Bundle bundle = new Bundle();
        bundle.putInt("ListType", EventListType.Events.m_iValue);
        bundle.putString("ClientId", id.sNumber);

        m_onItemSelectedListener.onDisplayDetailFragment(bundle, this, new EventListDetailFragment(), null, false);
    }

    /**
     * Runs CGarleLin.TestFunction inside the lock and a trace scope, both released in finally.
     */
    private void setupAudioTestButton(View fragmentView)  {
        testAudioButton = (Button) fragmentView.findViewById(R.id.ButtonTestAudio);
        testAudioButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                CLock.getInstance().myLock();
                TraceScope.begin();
                try {
                    CGarleLin.getInstance().TestFunction();
                } finally {
                    TraceScope.end();
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    /**
     * Throws an unchecked exception from the click handler; nothing here catches it, so it reaches
     * the main thread's uncaught exception handler.
     */
    private void setupCrashButton(View fragmentView)  {
        javaCrashButton = (Button) fragmentView.findViewById(R.id.JavaCrash);
        javaCrashButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                throw new RuntimeException();
            }
        });
    }

    /**
     * Saving on pause means test server and codec changes take effect when the screen is left, not
     * as each field changes.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Store the test server and codec settings
        saveSettings();
    }

    /**
     * Reads the three test setting groups from Connections, writes them back only when something
     * differs, and always sets or resets the enforced codec, all under CLock.
     */
    public void saveSettings(){

        CLock.getInstance().myLock();

        try {

            Connections.TestConnectionServer serverSettings = Connections.getInstance().GetTestConnectionServer();
            Connections.TestServiceProcessor spSettings = Connections.getInstance().GetTestServiceProcessor();
            Connections.TestVoipGateway gatewaySettings = Connections.getInstance().GetTestVoipGateway();

            // The three test settings are written only when at least one field differs from what
            // Connections holds. When any field differs, all three groups are written together.
            // Port text that Integer.decode does not accept keeps the port Connections already
            // holds.
            int port;
            try {
                // decode accepts hex as well: text 0x10 gives port 16, and text that fails falls
                // back so the comparison below sees no port change.
                port = Integer.decode(portInput.getText().toString());
            } catch (NumberFormatException nfe) {
                port = serverSettings.port;
            }
            // Example: editing only the gateway address makes this true, and all three Set calls
            // then run with every current field, including the unchanged ones.
            if (customSettingsCheckBox.isChecked() != serverSettings.use_custom_settings ||
                    addressInput.getText().toString().compareTo(serverSettings.address) != 0 ||
                    addressCheckBox.isChecked() != serverSettings.overrule_address ||
                    port != serverSettings.port ||
                    portCheckBox.isChecked() != serverSettings.overrule_port ||
                    sipAddressInput.getText().toString().compareTo(spSettings.address) != 0 ||
                    sipAddressCheckBox.isChecked() != spSettings.overrule_address ||
                    gatewayInput.getText().toString().compareTo(gatewaySettings.address) != 0 ||
                    gatewayCheckBox.isChecked() != gatewaySettings.overrule_address ||
                    vtpProxyInput.getText().toString().compareTo(serverSettings.vtpProxy) != 0 ||
                    vtpProxyCheckBox.isChecked() != serverSettings.overrule_vtpProxy ||
                    sslCheckBox.isChecked() != serverSettings.ssl ||
                    vtpCheckBox.isChecked() != serverSettings.vtp ||
                    sslVtpCheckBox.isChecked() != serverSettings.overrule_ssl_vtp)
            {

                // Each Set call gets the custom settings flag first, so the three groups always
                // share one on/off state.
                Connections.getInstance().SetTestConnectionServer(customSettingsCheckBox.isChecked(),
                        addressInput.getText().toString(), addressCheckBox.isChecked(),
                        port, portCheckBox.isChecked(),
                        vtpProxyInput.getText().toString(), vtpProxyCheckBox.isChecked(),
                        sslCheckBox.isChecked(), vtpCheckBox.isChecked(), sslVtpCheckBox.isChecked());
                Connections.getInstance().SetTestServiceProcessor(customSettingsCheckBox.isChecked(), sipAddressInput.getText().toString(), sipAddressCheckBox.isChecked());
                Connections.getInstance().SetTestVoipGateway(customSettingsCheckBox.isChecked(), gatewayInput.getText().toString(), gatewayCheckBox.isChecked());
            }

            // The codec is applied on every pause: a checked box with a spinner sends the selected
            // TCodec, and anything else, including a layout without these views, resets the
            // enforced codec.
            if (codecCheckBox != null && codecCheckBox.isChecked() && codecSpinner != null) {
                Media.TCodec codec = (Media.TCodec) codecSpinner.getSelectedItem();
                CallControl.getInstance().SetEnforcedCodec(codec);

            } else {
                CallControl.getInstance().ResetEnforcedCodec();
            }
        }
        finally{

            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Loading on resume refreshes the inputs each time the fragment returns, replacing any unsaved
     * text with what Connections holds.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Load the test server and codec settings into the inputs
        loadSettings();
    }

    /**
     * Copies the Connections test settings into the inputs, the callback state into the UDP fields
     * and the enforced codec into the checkbox and spinner under CLock, then sets the enabled
     * states outside it.
     */
    public void loadSettings(){

        CLock.getInstance().myLock();

        try{
            Connections.TestConnectionServer serverSettings = Connections.getInstance().GetTestConnectionServer();
            Connections.TestServiceProcessor spSettings = Connections.getInstance().GetTestServiceProcessor();
            Connections.TestVoipGateway gatewaySettings = Connections.getInstance().GetTestVoipGateway();

            // setChecked on these boxes fires the listeners from setupAddressFields, so enabled
            // states shift while loading; the block after the lock settles them once all values
            // are in.
            customSettingsCheckBox.setChecked(serverSettings.use_custom_settings);
            addressInput.setText(serverSettings.address);
            addressCheckBox.setChecked(serverSettings.overrule_address);
            portInput.setText(Integer.toString(serverSettings.port));
            portCheckBox.setChecked(serverSettings.overrule_port);
            sipAddressInput.setText(spSettings.address);
            sipAddressCheckBox.setChecked(spSettings.overrule_address);
            gatewayInput.setText(gatewaySettings.address);
            gatewayCheckBox.setChecked(gatewaySettings.overrule_address);
            vtpProxyInput.setText(serverSettings.vtpProxy);
            vtpProxyCheckBox.setChecked(serverSettings.overrule_vtpProxy);
            sslCheckBox.setChecked(serverSettings.ssl);
            vtpCheckBox.setChecked(serverSettings.vtp);
            sslVtpCheckBox.setChecked(serverSettings.overrule_ssl_vtp);
            // Idle timeout fills the delay input and recovery timeout the duration input,
            // mirroring the argument order of updateCallbackSession.
            CallDirection.CallbackInfo udpDisruption = getApp().callEventHandler.getCallbackState();

            if (udpDisruption != null) {
                udpDelayInput.setText(Integer.toString(udpDisruption.getIdleTimeout()));
                udpDurationInput.setText(Integer.toString(udpDisruption.getRecoveryTimeout()));
            }
            else {
                udpDelayInput.setText("0");
                udpDurationInput.setText("0");
            }

            Media.TCodec enforcedCodec = CallControl.getInstance().GetEnforcedCodec();
            if (enforcedCodec != null) {
                if (codecCheckBox != null) {
                    codecCheckBox.setChecked(true);
                }
                // Matches by codec, data rate, frame time and sample rate rather than by
                // reference; the first match wins, and with no match the spinner keeps its
                // selection while the box stays checked.
                for (int i = 0; i < codecs.size(); i++) {
                    Media.TCodec codec = (Media.TCodec) codecs.get(i);
                    if (enforcedCodec.getCodec() == codec.getCodec() &&
                            enforcedCodec.getDataRate() == codec.getDataRate() &&
                            enforcedCodec.getFrameTime() == codec.getFrameTime() &&
                            enforcedCodec.getSampleRate() == codec.getSampleRate()) {
                        if (codecSpinner != null) {
                            // Passing false selects without animating the change.
                            codecSpinner.setSelection(i, false);
                        }
                        break;
                    }
                }
            } else {
                if (codecCheckBox != null) {
                    codecCheckBox.setChecked(false);
                }
            }

        }
        finally{

            CLock.getInstance().myUnlock();
        }

        // Finally, set the fields to appropriate status
        if (customSettingsCheckBox.isChecked())
        {// Further, fields that can be overruled need to be enabled or disabled.
            // Runs outside the lock since it only touches views; in this case the overrule boxes
            // keep whatever enabled state the master box's listener or setupAddressFields last
            // gave them.
            addressInput.setEnabled(addressCheckBox.isChecked());
            portInput.setEnabled(portCheckBox.isChecked());
            sipAddressInput.setEnabled(sipAddressCheckBox.isChecked());
            gatewayInput.setEnabled(gatewayCheckBox.isChecked());
            vtpProxyInput.setEnabled(vtpProxyCheckBox.isChecked());
            sslCheckBox.setEnabled(sslVtpCheckBox.isChecked());
            vtpCheckBox.setEnabled(sslVtpCheckBox.isChecked());
        }
        else
        {// All fields are disabled, including the overrule checkboxes
            addressInput.setEnabled(false);
            portInput.setEnabled(false);
            sipAddressInput.setEnabled(false);
            gatewayInput.setEnabled(false);
            vtpProxyInput.setEnabled(false);
            addressCheckBox.setEnabled(false);
            portCheckBox.setEnabled(false);
            sipAddressCheckBox.setEnabled(false);
            gatewayCheckBox.setEnabled(false);
            vtpProxyCheckBox.setEnabled(false);
            sslVtpCheckBox.setEnabled(false);
            sslCheckBox.setEnabled(false);
            vtpCheckBox.setEnabled(false);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Pops a stacked child fragment if there is one, otherwise switches to the Dialer tab; it
        // returns true in every case, so the press counts as handled even when the switch fails
        // and is only logged.
        try {
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                getChildFragmentManager().popBackStack();
            } else {
                // Switch to the dialer fragment
                TabButtonsController.getInstance().goToTab(this, BodyFragmentType.Dialer);
            }
        } catch (Exception e) {
            Log2.logDebug("DEBUG", "onBackPressed() Failed -> error: " + e.getMessage());
        }
        return true;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (!(activity instanceof BaseFragment.OnDisplayDetailFragmentListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + getClass().getName()
                    + ".OnItemSelectedListener");
        }
        m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_onItemSelectedListener = null;

    }

    @Override
    public void hideMainPane() {
        if (getView() != null) {
            View pane = getView().findViewById(R.id.main_pane);
            if (pane != null) {
                pane.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showMainPane() {
        if (getView() != null) {
            View pane = getView().findViewById(R.id.main_pane);
            if (pane != null) {
                pane.setVisibility(View.VISIBLE);
            }
        }
    }

    public static int getLayoutIds()
    {
        return R.layout.detail_fragment_debugsettings;
    }
}
