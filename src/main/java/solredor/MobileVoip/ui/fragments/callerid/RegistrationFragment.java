/*
 * Provides a registration screen where the user picks a VoIP provider from a list, fills in
 * account details and passes them to the app's user account handler to create an account. A list
 * pane and a detail pane are shown side by side or, in portrait, one at a time, and detailVisible
 * tracks which one is showing. Choosing a provider fills brandId, productId, providerId and
 * providerLabel, which the header, the rates and legal links and the create call all read. Field
 * values and the selection are written to the fragment's arguments bundle on pause and on save,
 * read back in onCreate and applied to the views in onResume. Broadcasts about the provider list
 * state and the registration outcome drive the progress dialog and the result dialogs.
 */
package solredor.MobileVoip.ui.fragments.callerid;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import solredor.MobileVoip.account.AppUserControlListener;
import solredor.MobileVoip.account.AppUserControl;
import solredor.MobileVoip.account.ConfigStorage;
import solredor.MobileVoip.providers.VoipProvider;
import solredor.MobileVoip.providers.VoipProviderRegistry;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.CountryTextView;
import com.tokenautocomplete.TokenCompleteTextView;
import solredor.VoipJumper.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.EventLog2;
import shared.MobileVoip.IntentDispatcher;
import shared.MobileVoip.MobileApplication;

/**
 * Acts as its own token listener, so adding or removing a country chip in the country field calls
 * setCountry or clearCountry.
 */
public class RegistrationFragment extends BaseFragment implements TokenCompleteTextView.TokenListener {

    private View mainPane, detailPane;
    private ListView providerListView;
    private TextView headerText, termsLink, policyLink;
    private EditText phonePrefixField;
    private EditText userNameField;
    private EditText passwordField;
    private EditText repeatPasswordField;
    private EditText phoneNumberField;
    private EditText emailField;
    private CheckBox termsCheckBox;
    private CountryTextView countryView;
    private ProviderAdapter providerAdapter;

    /**
     * Cached provider list for this app. It is null until fetched in onResume or filled when a
     * Received provider-list broadcast arrives.
     */
    private ArrayList<AppUserControlListener.ListItem> providers = null;
    /**
     * True once onResume has applied its fixed default provider. It changes how loading, the
     * labels button and the back key behave.
     */
    private boolean defaultProviderSet;
    /**
     * Set when the provider list arrives while a default provider is in use, so the provider help
     * dialog is deferred until the user opens the list pane.
     */
    private boolean showProviderHint;
    /**
     * True between a Receiving provider-list state and the end of loading. The labels button and
     * back handling read it to decide whether to show or drop the loading dialog.
     */
    private boolean waitingForProviders;
    /**
     * Single shared dialog for both the provider-loading message and the registration-wait
     * message. It is null whenever no dialog is held.
     */
    private ProgressDialog progressDialog;
    private Button registerButton;
    private Button ratesButton;
    private Button labelsButton;
    private ConfigStorage.CountryInfo selectedCountry;
    /**
     * brandId, productId and providerId use -1 for "nothing chosen". onResume replaces a
     * providerId of -1 with its default.
     */
    private int brandId;
    private int productId;
    private int providerId;
    private String providerLabel;
    /**
     * savedUserName and savedPhoneNumber hold restored text until onResume can push it into the
     * views, which do not exist yet when onCreate runs.
     */
    private String savedUserName;
    private String savedPhoneNumber;
    /**
     * Boxed Boolean but only ever assigned true or false here. It decides which pane is visible in
     * portrait.
     */
    private Boolean detailVisible;

    // The TextWatcher is used to check whether the two passwords match
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        @Override
        public void afterTextChanged(Editable editable) {
            // Runs after every edit of either password field because both fields register this
            // watcher. The comparison is exact and case-sensitive, so "Abc" against "abc" turns
            // the repeat field to the incorrect colour.
            if (passwordField.getText().toString().compareTo(repeatPasswordField.getText().toString()) != 0)
                repeatPasswordField.setTextColor(ContextCompat.getColor(getBaseActivity(),R.color.ContentTextIncorrect));
            else
                repeatPasswordField.setTextColor(ContextCompat.getColor(getBaseActivity(),R.color.ContentText));
        }
    };

    @Override
    public void onTokenAdded(Object token) {
        // The token is assumed to be a CountryInfo. Any other type would fail at the cast.
        this.setCountry((ConfigStorage.CountryInfo)token);
    }

    @Override
    public void onTokenRemoved(Object token) {
        // clearCountry ignores the token it receives and always empties the selection and the
        // prefix.
        this.clearCountry((ConfigStorage.CountryInfo)token);
    }

    /**
     * Starts with no provider, country or saved text, so onResume later applies the default
     * provider and fills fields from the device.
     */
    public RegistrationFragment () {
        selectedCountry = null;
        brandId = -1;
        productId = -1;
        providerId = -1;
        providerLabel = null;
        savedUserName = null;
        savedPhoneNumber = null;
        defaultProviderSet = false;
        showProviderHint = false;
        waitingForProviders = false;
        detailVisible = false;
        // Placeholder title, replaced with the localized string in onCreateView.
        mTitle  = "Registration";

        // An empty arguments bundle is attached up front so saveState always has somewhere to
        // write. Fragment arguments are kept by the fragment manager across recreation, which is
        // where restoreState reads from.
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle savedBundle = null;
        // When the system supplies saved state, the values are taken from the arguments bundle
        // that saveState filled rather than from savedInstanceState itself.
        if (savedInstanceState != null)
            savedBundle = this.getArguments();
        else
            savedBundle = savedInstanceState;
        if (savedBundle != null)
            this.restoreState(savedBundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TraceScope.logFormat(this, "onCreateView - Start");
        mTitle = getResources().getString(R.string.register_fragment_title);
        // Layout comes from the static getLayoutIds so the id is defined in one place.
        View v = inflater.inflate(getLayoutIds(), container, false);
        this.providerListView = (ListView)v.findViewById(R.id.ListViewSelectLabel);
        this.mainPane = v.findViewById(R.id.main_pane);
        this.detailPane = v.findViewById(R.id.detail_pane);
        this.providerListView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Copies the tapped row's identifiers into the fragment's selection fields, which
                // the header, rates button, legal links and create call all read.
                AppUserControlListener.ListItem listItem = providerAdapter.getProviderAt (position);
                brandId = listItem.brandId;
                productId = listItem.productId;
                providerId = listItem.providerId;
                providerLabel = listItem.name;
                // A case-insensitive compare against "" is just a non-empty test. An empty label
                // leaves the header unchanged and sends no analytics event.
                if (providerLabel != null && providerLabel.compareToIgnoreCase("") != 0) {
                    headerText.setText(String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_RegistrationTitle), providerLabel));
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationLabelSelected), providerLabel, 1L);
                }
                // toggle layout switch if it is phone mode
                if (
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Setting detailVisible here is what later lets saveState and onResume restore
                    // the detail pane after recreation.
                    mainPane.setVisibility(View.GONE);
                    detailPane.setVisibility(View.VISIBLE);
                    detailVisible = true;
                }
            }
        });

        this.headerText = (TextView)v.findViewById(R.id.RegistrationTextViewHeader);
        this.userNameField = (EditText)v.findViewById(R.id.RegistrationEditTextUserName);
        this.passwordField = (EditText)v.findViewById(R.id.RegistrationEditTextPassword);
        this.repeatPasswordField = (EditText)v.findViewById(R.id.RegistrationEditTextRepeatPassword);
        // The same watcher is attached to both fields so the colour check reruns whichever one the
        // user edits.
        this.passwordField.addTextChangedListener(this.textWatcher);
        this.repeatPasswordField.addTextChangedListener(this.textWatcher);
        this.emailField = (EditText)v.findViewById(R.id.RegistrationEditTextEmail);
        // This is the autocompletion field
        this.countryView = (CountryTextView)v.findViewById(R.id.textview_registration_country);
        // Code for auto filling the mail with the first google account in the phone that looks like an e-mail address
        AccountManager accountManager = AccountManager.get(getApp());
        // Only accounts of type "com.google" are scanned, in the order AccountManager returns
        // them.
        Account[] Account_List = accountManager.getAccountsByType("com.google");
        Pattern emailPattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        for (Account account : Account_List) {
            if (emailPattern.matcher(account.name).matches()) {
                emailField.setText(account.name, TextView.BufferType.EDITABLE);
                // Stops at the first matching account so later accounts never overwrite the field.
                break;
            }
        }
        // Configures the country chip field: at most one country, no duplicates, suggestions after
        // a single typed character, and the IME action moves to the next field.
        this.countryView.allowCollapse(true);
        this.countryView.allowDuplicates(false);
        this.countryView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        this.countryView.setTokenLimit(1);
        this.countryView.setTokenListener(this);
        this.countryView.setThreshold(1);
        this.countryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each keystroke in the country field sends COUNTRY_CHANGED.
                // registerBroadcastReceivers subscribes to it and answers by refreshing this same
                // view.
                Intent broadCastIntent = new Intent("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED");
                getBaseActivity().sendBroadcast(broadCastIntent);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // This is the prefix for the phone number field
        this.phonePrefixField = (EditText)v.findViewById(R.id.RegistrationEditTextPhoneNumberPrefix);
        this.phoneNumberField = (EditText)v.findViewById(R.id.RegistrationEditTextPhoneNumber);
        // Terms and conditions checkbox
        this.termsCheckBox = (CheckBox)v.findViewById(R.id.checkBoxTermsPolicy);
        this.termsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If unchecked grey out the register button
                if (termsCheckBox.isChecked())
                    registerButton.setEnabled(true);
                else
                    registerButton.setEnabled(false);
            }
        });
        // Link to the terms of use
        this.termsLink = (TextView)v.findViewById(R.id.textViewTerms);
        this.termsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current providerLabel is read at click time, so the link follows whatever
                // provider is selected when tapped.
                openLegalPage(providerLabel, false);
            }
        });
        // Link to the privacy policy
        this.policyLink = (TextView)v.findViewById(R.id.textViewPolicy);
        this.policyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLegalPage(providerLabel, true);
            }
        });
        // The register button validates the input and starts the account creation
        this.registerButton = (Button)v.findViewById(R.id.RegistrationButtonRegister);
        this.registerButton.setOnClickListener(new View.OnClickListener () {
            public void onClick(View v) {
                // validateInput shows its own warning dialog on the first failed check, so nothing
                // more is done here on failure.
                if (validateInput()) {
                    // Compose the phone field. If the user wrote a number that begun with the prefix do not add the prefix.
                    String phone = "";
                    // An empty number stays empty. Otherwise the prefix is added unless already
                    // present: prefix "+44" with "7700123" gives "+447700123", while "+447700123"
                    // is sent unchanged.
                    if (phoneNumberField.getText().toString().contentEquals(""))
                        phone="";
                    else
                        if (!phoneNumberField.getText().toString().startsWith(phonePrefixField.getText().toString()))
                            phone = phonePrefixField.getText().toString() + phoneNumberField.getText().toString();
                        else
                            phone = phoneNumberField.getText().toString();
                    // Start the user creation in the user account handler
                    getApp().userAccountHandler.createMvUser (providerId, productId, brandId, userNameField.getText().toString(), passwordField.getText().toString(), selectedCountry.id, emailField.getText().toString(), phone);
                    // setLoading(false) is the branch that shows the registration-wait progress
                    // dialog. It stays up until onRegistrationResult calls finishLoading.
                    setLoading(false);
                }
            }
        });
        // The rates button navigates to the appropriate web site for the selected provider
        this.ratesButton = (Button)v.findViewById(R.id.RegistrationButtonRates);
        this.ratesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (providerLabel != null){
                    Uri uri = null;
                    if (providerLabel.compareToIgnoreCase("discountvoip uk") == 0)
                        uri = Uri.parse("https://www.provider-uk.example/rates");
                    else if (providerLabel.compareToIgnoreCase("voipcheapcom") == 0)
                        uri = Uri.parse("http://www.provider-one.example/mobile_info/");
                    else if (providerLabel.compareToIgnoreCase("voipcheapuk") == 0)
                        uri = Uri.parse("http://www.provider-two.example/mobile_info/");
                    else if (providerLabel.compareToIgnoreCase("sparvoip") == 0)
                        uri = Uri.parse(String.format(Locale.US,"http://www.%s.de/mobile_info/", providerLabel.replace(" ", "")));
                    else if (providerLabel.compareToIgnoreCase("nonoh") == 0)
                        uri = Uri.parse(String.format(Locale.US,"http://www.%s.net/mobile_info/", providerLabel.replace(" ", "")));
                    else
                        uri = Uri.parse(String.format(Locale.US,"http://www.%s.com/mobile_info/", providerLabel.replace(" ", "")));
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    // Checks that some app can handle the view intent before starting it. The
                    // catch covers the case where the activity still cannot be found at launch
                    // time.
                    if (BaseActivity.canResolveIntent(getBaseActivity(), i)) {
                        try {
                            mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationRates), providerLabel, 1L);
                            getBaseActivity().startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.AppUserControl_OpenWebsiteFailed), new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), null), null);
                        }
                    }
                    else {
                        getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.AppUserControl_OpenWebsiteFailed), new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), null), null);
                    }
                }
                else {
                    // With no provider chosen, the user is asked to pick one instead of opening a
                    // site.
                    getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForProvider), new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), null), null);
                }
            }
        });

        this.labelsButton = (Button)v.findViewById(R.id.RegistrationButtonLabels);
        // The labels button is looked up in the inflated layout and may be absent. A listener is
        // attached only when it exists.
        if (labelsButton != null) {
            this.labelsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns to the provider list. It reopens the loading dialog if providers are
                    // still arriving, or shows the deferred provider hint once the list is ready.
                    mainPane.setVisibility(View.VISIBLE);
                    detailPane.setVisibility(View.GONE);
                    detailVisible = false;

                    if (waitingForProviders)
                        showLoadingDialog();
                    else if (showProviderHint)
                        showProviderHelp();
                }
            });
        }
        TraceScope.logFormat(this, "onCreateView - End");
        return v;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Holds CLock while provider state is read and changed, the same lock onProviderListState
        // takes when a broadcast updates it.
        CLock.getInstance().myLock();

        // Default to the built-in provider and start the display in the detail pane
        if (providerId == -1){
            // Uses a fixed provider id as the default. Since it is not negative,
            // defaultProviderSet and detailVisible are set, so the detail pane opens first.
            providerId = 220;
            if (providerId > -1) {
                defaultProviderSet = true;
                detailVisible = true;
            }
        }

        // Providers are fetched only once per fragment instance and then reused from the cached
        // list.
        if (this.providers == null)
            this.providers = getApp().userAccountHandler.getProviders(true);
        if (this.providers != null)
            populateProviders(this.providers, getApp().userAccountHandler.getSystemReference());
        else if (!detailVisible)
            setLoading (true);
        // Resolves the numeric providerId into brand, product and label, whether it came from the
        // default, a restored state or a tap.
        applySelectedProvider();

        // If a user creation is still in progress, for example after rotation, the
        // registration-wait dialog is shown again.
        if (this.getApp().userAccountHandler.getRegistrationResult().mCreating)
            setLoading(false);

        CLock.getInstance().myUnlock();

        try {
            TelephonyManager tm = (TelephonyManager)MobileApplication.instance.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Get the phone number
                if (this.savedPhoneNumber == null || this.savedPhoneNumber.isEmpty()) {
                    boolean permitted = true;
                    // On API 23 and later, READ_PHONE_STATE is a runtime permission. When it is
                    // denied the line number is not read and the field keeps its current text.
                    if (Build.VERSION.SDK_INT >= 23 && getBaseActivity() != null)
                        if (ActivityCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                            Log2.logDebug ("PERMISSION", "[" + this.getClass().getName() + "] Start() -> We've not been granted the READ_PHONE_STATE");
                            permitted = false;
                        }
                    // Read the line number only when the READ_PHONE_STATE permission is available
                    if (permitted) {
                        String strPhoneNumber = tm.getLine1Number();
                        if (strPhoneNumber != null && !strPhoneNumber.isEmpty())
                            this.phoneNumberField.setText(strPhoneNumber);
                    }
                }
                else
                    this.phoneNumberField.setText(this.savedPhoneNumber);
                // Remove the prefix from the phone number
                if (phoneNumberField.getText().toString().startsWith(phonePrefixField.getText().toString()))
                    phoneNumberField.setText(phoneNumberField.getText().toString().substring(phonePrefixField.getText().toString().length()));
                // Auto set the country based on the SIM country
                if (this.selectedCountry == null) {
                    String strCountryCode = tm.getSimCountryIso();
                    if (strCountryCode != null && !strCountryCode.contentEquals("")){
                        this.selectedCountry = getApp().configStorage.findByIsoCode(strCountryCode);
                        if (this.selectedCountry != null) {
                            // Adds the chip to the view and also calls setCountry directly, so the
                            // prefix field is filled at once.
                            this.countryView.addObject(this.selectedCountry);
                            setCountry(this.selectedCountry);
                        }
                    }
                }
            }
            if (this.savedUserName != null && !this.savedUserName.isEmpty())
                userNameField.setText(this.savedUserName);
            if (providerLabel != null && !providerLabel.isEmpty())
                headerText.setText(String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_RegistrationTitle), providerLabel));
            // when the phone orientation is portrait toggle the layout
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                updatePaneVisibility ();
        } catch (Throwable e) {
            Log2.logDebugWithError ("mobilevoip", "onCreate - Exception caught", e);
        }
    }

    /**
     * Only shows panes in portrait, where it is called. The labels button, used to get back to the
     * list, is hidden on the list pane and shown on the detail pane, but only when a default
     * provider was set.
     */
    private void updatePaneVisibility() {
        if (this.mainPane != null && this.detailPane != null) {
            if (!detailVisible) { // show list pane
                mainPane.setVisibility(View.VISIBLE);
                detailPane.setVisibility(View.GONE);
                if (defaultProviderSet && labelsButton != null)
                    labelsButton.setVisibility(View.GONE);
            }
            else { // show detail pane
                mainPane.setVisibility(View.GONE);
                detailPane.setVisibility(View.VISIBLE);
                if (defaultProviderSet && labelsButton != null)
                    labelsButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks up providerId first in the app's own provider list, where the first match wins.
     * Failing that it looks in the global registry, matching on getSequence and mapping getCode to
     * brandId and getCategory to productId. The registry loop does not break, so the last match
     * wins there.
     */
    private void applySelectedProvider() {
        // Set the selected provider
        boolean found = false;
        if (providers != null) {
            // Use filtered list in from this app
            for (AppUserControlListener.ListItem listItem:providers)
                if (listItem.providerId == providerId) {
                    brandId = listItem.brandId;
                    productId = listItem.productId;
                    providerId = listItem.providerId;
                    providerLabel = listItem.name;
                    found = true;
                    break;
                }
        }

        if (!found) {
            // Use global provider registry
            for (VoipProvider vp : VoipProviderRegistry.getInstance().getProviders()) {
                if (vp.getSequence() == providerId) {
                    brandId = vp.getCode();
                    productId = vp.getCategory();
                    providerId = vp.getSequence();
                    providerLabel = vp.getName();
                }
            }
        }

        // The header is only updated when a non-empty label was found. With no match the previous
        // label and header remain.
        if (providerLabel != null && providerLabel.compareToIgnoreCase("") != 0)
            headerText.setText(String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_RegistrationTitle), providerLabel));
    }

    /**
     * Used both when provider loading ends and when a registration result arrives, since both
     * share the one progress dialog.
     */
    private void finishLoading() {
        dismissProgress();
        waitingForProviders = false;
    }


    private void dismissProgress() {
        if (this.progressDialog != null) {
            if (this.progressDialog.isShowing())
                this.progressDialog.dismiss();
            // Dropping the reference means the next show creates a fresh dialog instead of reusing
            // a dismissed one.
            this.progressDialog = null;
        }
    }

    /**
     * true marks the fragment as waiting for providers and shows the loading dialog unless a
     * default provider hides that wait. false shows or reuses the dialog with the
     * registration-wait message.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            this.waitingForProviders = true;
            if (!defaultProviderSet)
                showLoadingDialog();
        }
        else {
            if (this.progressDialog == null)
                this.progressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.hello), getResources().getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage), true, true);
            if (!this.progressDialog.isShowing())
                this.progressDialog.show();
            this.progressDialog.setMessage(getResources().getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage));
        }
    }


    private void showLoadingDialog() {
        if (this.progressDialog == null)
            this.progressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.hello), getResources().getString(R.string.SelectLabelActivity_ShowProgressLoadingMessage), true, true);
        if (!this.progressDialog.isShowing())
            this.progressDialog.show();
        // Resets the message because the shared dialog may currently show the registration text.
        this.progressDialog.setMessage(getResources().getString(R.string.SelectLabelActivity_ShowProgressLoadingMessage));
    }

    /**
     * Builds a new adapter for each list. providerId here is the system reference from the account
     * handler, which the adapter uses to mark the matching row with a "*" section header.
     */
    private void populateProviders(ArrayList<AppUserControlListener.ListItem> providers, int providerId) {
        if (providers != null) {
            this.providerAdapter = new ProviderAdapter(this.getApp(), R.layout.listview_row_provider_item, providers, providerId);
            this.providerListView.setAdapter(providerAdapter);
            this.providerAdapter.notifyDataSetChanged();
        }
        else
            this.providerListView.setAdapter(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any pending provider-list request, saves the fields into the arguments and drops
        // the dialog so it does not outlive the visible fragment.
        this.getApp().userAccountHandler.cancelProviderList();
        this.saveState();
        dismissProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Writes into the arguments bundle rather than the outgoing bundle. onCreate reads them
        // back from the arguments.
        this.saveState();
    }

    /**
     * Needs the views from onCreateView, since it reads focus and text from them.
     */
    private void saveState() {
        Bundle arguments = this.getArguments();
        if (arguments != null){
            // If any detail field has focus, the detail pane is recorded as visible so the user
            // comes back to the form they were editing.
            if (headerText.hasFocus() ||
                    userNameField.hasFocus() ||
                    passwordField.hasFocus() ||
                    repeatPasswordField.hasFocus() ||
                    phonePrefixField.hasFocus() ||
                    emailField.hasFocus() ||
                    phoneNumberField.hasFocus() ||
                    countryView.hasFocus()) detailVisible = true;
            arguments.putBoolean ("DetailVisible", detailVisible);
            arguments.putInt ("Brand", brandId);
            arguments.putInt ("Product", productId);
            arguments.putInt ("WxxProduct", providerId);
            arguments.putString("Label", providerLabel);
            arguments.putString("UserName", userNameField.getText().toString());
            arguments.putString("PhoneNumber", phoneNumberField.getText().toString());
            arguments.putSerializable ("Country", selectedCountry);
            arguments.putBoolean ("DefaultWxxSet", defaultProviderSet);
            arguments.putBoolean ("DisplayProviderHint", showProviderHint);
        }
    }

    /**
     * Missing ids fall back to 0 for Brand and Product and to -1 for the provider id, so a missing
     * id still triggers the default in onResume.
     */
    private void restoreState (Bundle state) {
        if (state != null) {
            detailVisible = state.getBoolean ("DetailVisible", false);
            brandId = state.getInt("Brand");
            productId = state.getInt("Product");
            providerId = state.getInt("WxxProduct", -1);
            providerLabel = state.getString("Label");
            savedUserName = state.getString("UserName");
            savedPhoneNumber = state.getString("PhoneNumber");
            selectedCountry = (ConfigStorage.CountryInfo)state.getSerializable("Country");
            defaultProviderSet = state.getBoolean ("DefaultWxxSet");
            showProviderHint = state.getBoolean ("DisplayProviderHint");
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {

        // Provider list progress goes to onProviderListState, which updates the dialog and the
        // list.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE", new IntentDispatcher.IntentHandler() {

            @Override
            public void receive(Intent intent) {
                onProviderListState(intent);
            }
        });
        subscription.subscribe("solredor.Scydo.BroadCastId.REGISTRATION", new IntentDispatcher.IntentHandler() {
            @Override
            public void receive(Intent intent) {
                // The outcome flag, error code, message and title are read from the broadcast
                // extras. Missing values default to failure and code 0, and to null for both
                // strings.
                boolean success = intent.getBooleanExtra("solredor.Scydo.Value.REGISTRATION_RESULT", false);
                int error = intent.getIntExtra("solredor.Scydo.Value.REGISTRATION_ERROR", 0);
                String errorString = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING");
                String errorHeader = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER");
                onRegistrationResult(success, error, errorString, errorHeader);
            }
        });
        subscription.subscribe("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED", new IntentDispatcher.IntentHandler() {
            @Override
            public void receive(Intent intent) {
                // Answers the broadcast sent by the country field's own text watcher.
                countryView.refresh();
            }
        });
    }

    /**
     * Validate the input values before sending them for registration
     * @return true if a verification was passed
     */
    private boolean validateInput(){
        // Checks run in a fixed order and stop at the first failure, showing one warning dialog:
        // provider, user name, password, matching repeat, email, country, then terms.
        if (providerLabel == null || providerLabel.length() == 0){
            getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForProvider), new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }
        if (userNameField.getText().toString().length() == 0){
            getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForUsername), new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }
        // User names must be 4 to 39 characters inclusive, so "abc" fails here and a 40-character
        // name fails the next check.
        if (userNameField.getText().toString().length() < 4){
            getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForLongerUsername), new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }
        if (userNameField.getText().toString().length() > 39){
            getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForShorterUsername), new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }
        if (passwordField.getText().toString().length() == 0){
            getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForPassword), new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }
        if (passwordField.getText().toString().compareTo(repeatPasswordField.getText().toString()) != 0) {
            getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersDifferentPassword), new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }
        if (emailField.getText().toString().length() == 0){
            getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForEmail), new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }
        if (!(emailField.getText().toString().contains("@") && emailField.getText().toString().contains("."))){
            getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersInvalidEmail), new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }
        // A country with a null name counts as not selected.
        if (this.selectedCountry == null || this.selectedCountry.name == null){
            getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_SelectYourCountryToast), new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }
        // A layout without the checkbox skips the terms check.
        if (this.termsCheckBox != null && !this.termsCheckBox.isChecked()){
            getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAcceptTermsPolicy), new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }
        return true;
    }

    /**
     * creating carries the success flag from the REGISTRATION broadcast. Either way the progress
     * dialog is closed first.
     */
    void onRegistrationResult(boolean creating, int registrationError, String errorString, String errorHeader) {
        this.finishLoading();
        BaseActivity baseActivity = null;
        // Analytics use the current activity if one is set, otherwise the last one. With neither
        // set, only the tracking calls are skipped.
        if (BaseActivity.currentActivity != null){
            baseActivity = BaseActivity.currentActivity;
        }
        else{
            baseActivity = BaseActivity.lastActivity;
        }
        if (creating) {
            this.getActivity().setResult(Activity.RESULT_OK);
            // A new account resets the caller-id warning flag on the call event handler.
            getApp().callEventHandler.setCallerIdWarned(false);
            AppUserControl userControll = getApp().userAccountHandler;
            if (baseActivity != null)
                mTracker.trackEvent(baseActivity.getResources().getString(R.string.AnalyticsCategories_NewUser), baseActivity.getResources().getString(R.string.AnalyticsEventAction_RegistrationOk), baseActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            final BaseActivity baseActivityRef = baseActivity;
            // The success dialog's buy-credit button refreshes the account under CLock, but only
            // if the user is already logged on when it is pressed.
            getApp().userAccountHandler.showDialog(getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessTitle), String.format(Locale.US,getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessMessage), userNameField.getText(), providerLabel), new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.LayoutSettings_ButtonTextBuyCredit), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (userControll.getUserState() == IUserAccount.UserState.LoggedOn) {
                        if (baseActivityRef != null)
                            mTracker.trackEvent(baseActivityRef.getResources().getString(R.string.AnalyticsCategories_Registration), baseActivityRef.getResources().getString(R.string.AnalyticsEventAction_BuyCredit), baseActivityRef.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                        CLock.getInstance().myLock();
                        userControll.refresh();
                        CLock.getInstance().myUnlock();
                    }
                }
            }), new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.close), null));
            // Pops the back stack using this fragment's tag as the target, after the result dialog
            // has been requested.
            this.getBaseActivity().popBackStackToTag(new String[]{this.getFragmentTag()});
        }
        else {
            // Failures are written to the event log, for example errorString "x" with code 3 gives
            // "Create result: x (3)", before the server's title and message are shown.
            EventLog2.instance.log(EventLog2.EventType.Creation,String.format(Locale.US,"Create result: %s (%d)", errorString, registrationError ));
            // Please trace fail in registration to analytics
            if (baseActivity != null)
                mTracker.trackEvent(baseActivity.getResources().getString(R.string.AnalyticsCategories_NewUser), baseActivity.getResources().getString(R.string.AnalyticsEventAction_RegistrationNotOk), baseActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            getApp().userAccountHandler.showDialog(errorHeader, errorString, new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), null), null);
        }
    }

    /**
     * Selects the country and fills the prefix field, for example dialingPrefix "44" gives "+44".
     * A country without a dialing prefix clears the selection but leaves the prefix field as it
     * was.
     */
    public void setCountry(ConfigStorage.CountryInfo country) {
        this.selectedCountry = country;
        if (this.selectedCountry.dialingPrefix != null)
            this.phonePrefixField.setText("+" + this.selectedCountry.dialingPrefix);
        else
            this.selectedCountry = null;
    }

    public void clearCountry(ConfigStorage.CountryInfo country) {
        this.selectedCountry = null;
        this.phonePrefixField.setText("");
    }

    /**
     * Returns true when the back press was used to switch panes, and false otherwise so the caller
     * handles it.
     */
    @Override
    public boolean onBackPressed() {
        // This is called when Up button was selected, for phones only
        boolean goBack = false;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // With a default provider the detail pane is the home view, so back from the list
            // returns to it. Without one, back from the detail pane returns to the list.
            if (defaultProviderSet) {
                if (!detailVisible) {
                    if (waitingForProviders)
                        dismissProgress();
                    mainPane.setVisibility(View.GONE);
                    detailPane.setVisibility(View.VISIBLE);
                    detailVisible = true;
                    goBack = true;
                }
            }
            else if (detailVisible) {
                mainPane.setVisibility(View.VISIBLE);
                detailPane.setVisibility(View.GONE);
                detailVisible = false;
                if (showProviderHint)
                    showProviderHelp();
                goBack = true;
            }
        }
        return  goBack;
    }

    /**
     * Passes the button as the fourth argument with null as the third, unlike the other dialogs
     * here, which pass their OK button third.
     */
    private void showProviderHelp () {
        String message;
        String title = getResources().getString(R.string.RegistrationActivity_Hint);
        message = String.format(getResources().getString(R.string.RegistrationActivity_ProviderHelp), getApp().getAppName());
        String button = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Ok);
        getApp().userAccountHandler.showDialog(title, message, null, new AppUserControlListener.AlertInfo.ButtonInfo(button, null));
    }

    /**
     * Runs under CLock, the same lock onResume holds while it reads and sets providers.
     */
    public void onProviderListState(Intent intent) {
        CLock.getInstance().myLock();
        int state = intent.getIntExtra("solredor.MobileVoip.Value.PROVIDER_LIST_STATE", -1);
        // The state value is read from the intent extras, with -1 when absent, and turned into a
        // ReceiveState.
        AppUserControlListener.ReceiveState providerListState = AppUserControlListener.ReceiveState.fromValue(state);
        switch(providerListState) {
            case Idle:
                this.finishLoading();
                break;
            case Receiving:
                this.setLoading(true);
                break;
            // Providers are fetched here with false where onResume passes true. On success the
            // list is rebuilt and the selection reapplied when a default provider exists.
            case Received:
                this.finishLoading();
                this.providers = this.getApp().userAccountHandler.getProviders(false);
                if (this.providers != null) {
                    this.populateProviders(this.providers, this.getApp().userAccountHandler.getSystemReference());
                    // Without a default provider the user is on the list, so the help appears at
                    // once. Otherwise it is deferred through showProviderHint.
                    if (!this.defaultProviderSet)
                        showProviderHelp();
                    else {
                        this.showProviderHint = true;
                        applySelectedProvider ();
                    }
                }
                break;
        }
        CLock.getInstance().myUnlock();
    }

    /**
     * opens either the terms of use or the privacy policy of the given service
     * @param label the label of the service
     * @param privacyPolicy if true opens the privacy policies else terms of use
     */
    private void openLegalPage(String label, boolean privacyPolicy) {
        Uri uri;
        // An empty or null label falls back to a fixed label, so the links always produce a URL.
        if (label == null || (label != null && label.isEmpty()))
            label = "sampleprovider";
        // Get the prefix it depends on the service
        if (privacyPolicy) {
            uri = Uri.parse(buildSiteBaseUrl(label) + "privacy");
            mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationPrivacyPolicy), label, 1L);
        }
        else {
            uri = Uri.parse(buildSiteBaseUrl(label) + "terms_of_use");
            mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationTermOfUse), label, 1L);
        }
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        // Start the activity
        if (BaseActivity.canResolveIntent(getBaseActivity(), i)) {
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast toast = Toast.makeText(getBaseActivity(), this.getString(R.string.Global_DialogTitleWarning) + "\n\n" + this.getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                toast.show();
            }
        }
        else {
            Toast toast = Toast.makeText(getBaseActivity(), this.getString(R.string.Global_DialogTitleWarning) + "\n\n" + this.getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
            toast.show();
        }
    }

    private String buildSiteBaseUrl(String label) {
        String webSiteUrl;
        if (label.compareToIgnoreCase("discountvoip uk") == 0)
            webSiteUrl = "https://www.provider-uk.example/";
        else if (label.compareToIgnoreCase("voipcheapcom") == 0)
            webSiteUrl = "https://www.provider-one.example/";
        else if (label.compareToIgnoreCase("voipcheapuk") == 0)
            webSiteUrl = "https://www.provider-two.example/";
        else if (label.compareToIgnoreCase("sparvoip") == 0)
            webSiteUrl = String.format(Locale.US,"https://www.%s.de/", label.replace(" ", ""));
        else if (label.compareToIgnoreCase("nonoh") == 0)
            webSiteUrl = String.format(Locale.US,"https://www.%s.net/", label.replace(" ", ""));
        else
            webSiteUrl = String.format(Locale.US,"https://www.%s.com/", label.replace(" ", ""));
        return webSiteUrl;
    }


    /**
     * Adapter for the provider list that shows a section letter above the first row of each run of
     * providers sharing a first letter.
     */
    public class ProviderAdapter extends ArrayAdapter {

        private int layoutResId;
        private List<AppUserControlListener.ListItem> providerList;
        /**
         * lastLetter and currentLetter are only used while the constructor builds the section map.
         */
        private String lastLetter = null;
        private String currentLetter = null;

        /**
         * Count of non-null providers seen so far, used as the position key when recording a
         * section start.
         */
        int nextIndex = 0;
        @SuppressLint("UseSparseArrays")
        HashMap <Integer,String> letterIndexes = new HashMap<>();

        public ProviderAdapter(Context context, int layoutResourceId, List<AppUserControlListener.ListItem> providers, int selectedProviderId) {
            super (context, layoutResourceId, providers);
            this.layoutResId = layoutResourceId;
            this.providerList = providers;

            // build list of first letters
            for (AppUserControlListener.ListItem provider : providerList) {
                if (provider != null && provider.toString() != null) {
                    if (provider.providerId == selectedProviderId)
                        currentLetter = "*";
                    else
                        currentLetter = provider.toString().substring(0, 1);

                    // Letters are compared ignoring case, so "a" after "A" does not start a new
                    // section.
                    if (lastLetter == null || lastLetter.compareToIgnoreCase(currentLetter) != 0) {
                        letterIndexes.put(nextIndex, currentLetter);
                        lastLetter = currentLetter;
                    }
                    nextIndex++;
                }
            }
        }

        @Override
        public Object getItem(int position) {
            return getProviderAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id because list items are not given ids here.
            return position;
        }

        public AppUserControlListener.ListItem getProviderAt (int position) {
            return providerList.get (position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){

            // Inflates a row only when no recycled view is passed in. Recycled rows have every
            // visible field reset below.
            if (convertView == null){
                LayoutInflater inflater = RegistrationFragment.this.getLayoutInflater (null);
                convertView = inflater.inflate(layoutResId, null);
            }
            View line = convertView.findViewById(R.id.ProviderLine);
            AppUserControlListener.ListItem provider = getProviderAt (position);
            TextView tvName = (TextView)convertView.findViewById(R.id.TextViewProviderName);
            TextView tvLetter = (TextView)convertView.findViewById(R.id.TextViewIndexLetter);
            if (provider != null) {
                tvName.setText(provider.name);
                // Header visibility is set in both branches so a recycled row never keeps a header
                // from its previous position.
                if (letterIndexes.containsKey(position) && letterIndexes.get(position) != null) {
                    tvLetter.setVisibility(View.VISIBLE);
                    line.setVisibility(View.VISIBLE);
                    tvLetter.setText(letterIndexes.get(position).toUpperCase());
                }
                else {
                    tvLetter.setVisibility(View.GONE);
                    line.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    /**
     * Static so onCreateView and any other caller use the same layout id.
     */
    public static int getLayoutIds (){return (R.layout.fragment_register_label);}

}
