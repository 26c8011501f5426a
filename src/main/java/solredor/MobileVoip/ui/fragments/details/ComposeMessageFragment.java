/*
 * Runs an SMS compose screen: recipients are entered as tokens in a ContactsTextView, the message
 * is typed in an EditText, and the conversation history for the current recipients is listed above
 * them. Typing in the recipient field narrows the app's messagesView contact filter and rebuilds
 * the suggestion adapter, while adding or removing a token, focus changes and onResume all reload
 * the history through loadHistory, which hands the result to showMessages. Each edit of the
 * message text runs updateCounter, which asks callEventHandler for part counts and a length limit.
 * Message text and recipient numbers are kept in a Bundle under "msg", "number" and "new":
 * saveState writes it and onCreate reads it, before onCreateView applies the values to the views.
 * The hosting context must implement both listener interfaces checked in onAttach.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import solredor.MobileVoip.account.AppUserControlListener;
import solredor.MobileVoip.account.CallDirection;
import solredor.MobileVoip.account.SmsConversations;
import solredor.MobileVoip.account.SmsModels;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.ui.fragments.container.ContainerFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;
import solredor.VoipJumper.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.IntentDispatcher;
import shared.MobileVoip.PhoneNumber;
import shared.contacts.ContactEntry;

public class ComposeMessageFragment extends BaseDetailsFragment implements TokenCompleteTextView.TokenListener {
    // VARIABLES
    private final static CallDirection.SmsCounter smsCounter = new CallDirection.SmsCounter();

    /**
     * Last list handed to showMessages by loadHistory or refrehPhoneNumberList;
     * refrehPhoneNumberList shows this previous list again when no threads are available.
     */
    private ArrayList<SmsModels.SmsMessage> messages;


    /**
     * Length limit currently installed on messageInput. It starts at 0 and is compared with
     * smsCounter.maxLength so the input filter is replaced only when the limit changes, not on
     * every keystroke.
     */
    private int maxLength = 0;

    // PRIVATE DATA
    private ListView              historyList;
    private ContactsTextView      recipientsView;
    private EditText              messageInput;
    private TextView              counterView;
    private ImageButton           sendButton;
    /**
     * Set on the first successful path into a send and never reset afterwards. It is passed as a
     * date constraint only when history is loaded for more than one recipient; while null, no
     * constraint is applied.
     */
    private Date                  sinceDate;
    /**
     * True when densityDpi is 213 or lower; selects the pan soft-input mode when the message field
     * gains or loses focus.
     */
    private boolean               lowDensity = false;

    /**
     * Comma-separated numbers applied as tokens in onCreateView; onCreate sets it only when the
     * "new" flag is true.
     */
    private String                initialNumbers = null;
    private String                initialMessage = null;

    // METHODS
    //
    // Constructor
    //
    public ComposeMessageFragment() {
        // Make sure the fragment has arguments
        if (getArguments() == null) {
            // A freshly constructed fragment has no arguments, so an empty Bundle is attached;
            // this gives onCreate a Bundle to read and onPause a Bundle to save into.
            setArguments(new Bundle());
        }
    }

    /**
     * The casts assume every token in the recipient view is a CallDirection.ContactEntry; both
     * callbacks end in a history reload.
     */
    @Override
    public void onTokenAdded(Object token) {
        onRecipientAdded((CallDirection.ContactEntry) token);
    }

    @Override
    public void onTokenRemoved(Object token) {
        onRecipientRemoved((CallDirection.ContactEntry) token);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved instance state takes precedence over the arguments. saveState always writes "new"
        // as false, so a Bundle written there restores the message text but does not reapply the
        // saved "number" list.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            if (args.getBoolean("new")) {
                this.initialNumbers = args.getString("number");
            }
            this.initialMessage = args.getString("msg");
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.logInfo("VIEW", "Creating ComposeMessage Fragment");

        // Resets the shared messagesView filters so contact search starts from an unfiltered state
        // each time the view is built.
        getApp().messagesView.setSecondaryFilter(false);
        getApp().messagesView.setContactFilter("");

        View rootView = inflater.inflate(getLayoutIds(), container, false);

        // 213 is the value of DisplayMetrics.DENSITY_TV, so tvdpi and every lower density count as
        // low density.
        lowDensity = getResources().getDisplayMetrics().densityDpi <= 213;

        this.historyList = (ListView) rootView.findViewById(R.id.layout_history_sms_listview_sms);
        this.recipientsView = (ContactsTextView) rootView.findViewById(R.id.layout_history_sms_edittext_recipient);
        this.messageInput = (EditText) rootView.findViewById(R.id.layout_history_sms_edittext_text);
        this.counterView = (TextView) rootView.findViewById(R.id.layout_history_sms_textview_counter);
        this.sendButton = (ImageButton) rootView.findViewById(R.id.layout_history_sms_button_send);
        sendButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));

        // Setup stuff for the recipients
        recipientsView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        // Collapsing is disabled so all recipient tokens stay visible, and duplicate tokens are
        // not accepted.
        recipientsView.allowCollapse(false);
        recipientsView.allowDuplicates(false);
        recipientsView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchTerm = s.toString();

                // Takes the text after the last comma as the current search term; the +2 skips the
                // comma and the space the CommaTokenizer inserts. Example: "Anna, Bo" has its
                // comma at 4, so start2 is 6 and the term is "Bo". For "Anna," the comma is at 4
                // and the length is 5, so start2 (6) is past the end and the whole text "Anna," is
                // kept as the term.
                int commaIndex = searchTerm.lastIndexOf(',');
                int start2 = commaIndex == -1 ? 0 : (commaIndex+2);
                if (start2 <= searchTerm.length()) {
                    searchTerm = searchTerm.substring(start2, searchTerm.length());
                }

                // An empty term leaves the filter and the existing suggestion adapter unchanged.
                if (searchTerm != null && !searchTerm.isEmpty()) {
                    // set the search term
                    getApp().messagesView.setFilter(searchTerm, true);
                    // use it to refresh contacts table
                    refreshContacts();
                }
            }
        });

        recipientsView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any focus change, gained or lost, makes all four input views visible again,
                // undoing what onKeyboardVisibilityChanged may have hidden on small screens, and
                // then reloads the history.
                messageInput.setVisibility(View.VISIBLE);
                counterView.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                recipientsView.setVisibility(View.VISIBLE);

                Log2.logInfo("MESSAGE", "[" + getClass().getName() + "] > onFocusChange() -> hasFocus: " + hasFocus);
                loadHistory();
            }
        });
        // Set token listener
        recipientsView.setTokenListener(this);

        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                messageInput.setVisibility(View.VISIBLE);
                counterView.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                recipientsView.setVisibility(View.VISIBLE);

                // Small density screens pan, others leave the mode unspecified
                if (hasFocus) {
                    if (lowDensity) {
                        solredor.MobileVoip.trace.Log2.logInfo("SoftInputMode", "Setting pan");
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    } else {
                        solredor.MobileVoip.trace.Log2.logInfo("SoftInputMode", "Setting unspecified (focus)");
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
                    }
                } else {
                    if (lowDensity) {
                        solredor.MobileVoip.trace.Log2.logInfo("SoftInputMode", "Setting pan");
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    } else {
                        solredor.MobileVoip.trace.Log2.logInfo("SoftInputMode", "Setting unspecified");
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
                    }
                }
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change recalculates the part counter and may install a new length filter.
                updateCounter();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is recorded after sendMessage returns, whatever the send
                // outcome was.
                sendMessage();
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Messages), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendMessage),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            }
        });

        // Configure the list view
        this.historyList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // Together with the always-scroll transcript mode, this keeps the newest messages pinned
        // to the bottom of the list.
        this.historyList.setStackFromBottom(true);

        if (initialNumbers != null && !initialNumbers.isEmpty()) {
            this.recipientsView.clear();
            if (this.initialNumbers != null && !this.initialNumbers.isEmpty()) {
                // Each comma-separated number becomes a token named after the matching contact, or
                // after the number itself. Java's split drops trailing empty strings, so the saved
                // form "111,222," yields two numbers.
                String[] nrs = this.initialNumbers.split(",");
                for (String number : nrs) {
                    String name = resolveDisplayName(number);
                    addRecipient(name, number);
                }
            }
        }

        if (this.initialMessage != null && !this.initialMessage.isEmpty()) {
            this.messageInput.setText(this.initialMessage);
        }

        return rootView;
    }

    @Override
    public boolean onKeyboardVisibilityChanged(boolean keyboardVisible) {
        // Walks up the parent chain to the first ContainerFragment; the layout is adjusted only
        // when that container reports it is visible. The return value tells the caller whether the
        // event was handled.
        boolean containerFragmentVisible = false;

        Fragment containerFragment = getParentFragment();
        if (null != containerFragment) {
            do {
                if (containerFragment instanceof ContainerFragment) {
                    containerFragmentVisible = ((ContainerFragment) containerFragment).isContainerVisible();
                    break;
                }
                containerFragment = containerFragment.getParentFragment();
            } while (null != containerFragment);
        }

        if (containerFragmentVisible) {
            // Display height in pixels, compared with small_screen_height to decide whether views
            // must be hidden to make room for the keyboard.
            Display mdisp = getActivity().getWindowManager().getDefaultDisplay();
            Point mdispSize = new Point();
            mdisp.getSize(mdispSize);
            int maxY = mdispSize.y;

            if (!keyboardVisible) {
                // The footer listener receives the immediate parent cast to BaseFragment, which
                // can differ from the ContainerFragment found above.
                m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment) getParentFragment(), View.VISIBLE);

                // getDimension returns pixels, the same unit as the display height from getSize.
                if (maxY <= (int) getResources().getDimension(R.dimen.small_screen_height)) {
                    messageInput.setVisibility(View.VISIBLE);

                    counterView.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.VISIBLE);
                    recipientsView.setVisibility(View.VISIBLE);
                }
            } else {
                // With the keyboard up, the footer is hidden whichever field has focus. On small
                // screens, focusing the recipients hides the message input, counter and send
                // button, while focusing the message hides the recipient field.
                if (recipientsView.hasFocus()) {
                    m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment) getParentFragment(), View.GONE);
                    if (maxY <= (int) getResources().getDimension(R.dimen.small_screen_height)) {
                        messageInput.setVisibility(View.GONE);
                        counterView.setVisibility(View.GONE);
                        sendButton.setVisibility(View.GONE);
                    }
                } else if (messageInput.hasFocus()) {
                    if (maxY <= (int) getResources().getDimension(R.dimen.small_screen_height))
                        recipientsView.setVisibility(View.GONE);

                    m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment) getParentFragment(), View.GONE);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same saveState is used from onPause with the arguments Bundle.
        saveState(outState);
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription bs) {
        // Once the SMS list has loaded, the history is rebuilt from the conversation threads for
        // the current recipients.
        bs.subscribe("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED", new IntentDispatcher.IntentHandler() {
            @Override
            public void receive(Intent intent) {
                Log2.logInfo("MESSAGE", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_SMSBNR_LOADED ");
                refrehPhoneNumberList("");
            }
        });

        // A change of the contact filter rebuilds the suggestion adapter from the forced contacts.
        bs.subscribe("solredor.MobileVoip.BroadCastId.MESSAGE_CONTACT_FILTER_CHANGED", new IntentDispatcher.IntentHandler() {
            @Override
            public void receive(Intent intent) {
                Log2.logInfo("MESSAGE", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_MESSSAGE_CONTACTS_FILTER_CHANGED -> call updateContactList()");
                refreshContacts();
            }
        });

        // Retries the send with whatever is currently in the message input and recipient field,
        // going through all the checks in sendMessage again.
        bs.subscribe("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID", new IntentDispatcher.IntentHandler() {
            @Override
            public void receive(Intent intent) {
                sendMessage();
            }
        });

        super.registerBroadcastReceivers(bs);
    }

    @Override
    public void onResume() {
        Log2.logInfo("MESSAGE", "[" + getClass().getName() + "] > onResume()");

        super.onResume();

        // Tells the host that a detail view is showing before the history is loaded.
        m_onDetailChangeListener.onDetailChanged(true, this);

        // Update the view
        loadHistory();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Restore the footer and the input views
        m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment) getParentFragment(), View.VISIBLE);
        messageInput.setVisibility(View.VISIBLE);
        counterView.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        recipientsView.setVisibility(View.VISIBLE);

        if (getArguments() != null) {
            // Saves into the arguments so a later onCreate without saved instance state still
            // finds the typed message.
            saveState(getArguments());
        }
    }

    /**
     * "msg" is written whenever the input exists; "number" is written only when tokens exist, as a
     * comma-terminated list such as "111,222,", so untokenized recipient text is not kept.
     */
    private void saveState(Bundle outState) {
        if (messageInput != null && messageInput.getText() != null) {
            outState.putString("msg", messageInput.getText().toString());
        }
        if (recipientsView != null && recipientsView.getText() != null) {
            if (hasRecipients()) {
                StringBuilder sb = new StringBuilder();
                for (CallDirection.ContactEntry entry : getRecipients()) {
                    sb.append(entry.number).append(',');
                }
                outState.putString("number", sb.toString());
            }
        }

        outState.putBoolean("new", false);
    }

    @Override
    public void onDestroy() {
        m_onDetailChangeListener.onDetailChanged(false, this);

        super.onDestroy();
    }

    // Sends SMS
    private void sendMessage() {
        // A user who is not logged on gets the login popup and nothing is sent. When performAction
        // refuses the action, nothing is sent but the keyboard is still hidden.
        if (((MobileVoipApplication) getBaseActivity().getApplication()).userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
            if (getApp().userAccountHandler.performAction(AppUserControlListener.AccountAction.SendMessage)) {

                String body = messageInput.getText().toString();
                if (body.length() > 0) {
                    ArrayList<CallDirection.ContactEntry> recipients = getRecipients();
                    if (recipients.size() > 0) {
                        // Only the first send sets sinceDate, so later sends keep the earliest
                        // time.
                        if (sinceDate == null) {
                            sinceDate = new Date();
                        }

                        // The input is cleared only on eNoError, so the text is kept for another
                        // try when the send fails.
                        if (getApp().callEventHandler.sendSmsToContacts(recipients, body, getBaseActivity()) == ErrorCode.eNoError)
                            messageInput.setText("");
                    }
                    else {
                        // Without tokens, the raw recipient text is used. getRecipients is read
                        // again after clearFocus, so any tokens created as focus leaves the view
                        // are picked up before the text is parsed by hand.
                        String nr = recipientsView.getText().toString();
                        if (nr != null && !nr.isEmpty()) {
                            recipientsView.clearFocus();

                            recipients = getRecipients();
                            if (recipients.size() > 0) {
                                if (sinceDate == null) {
                                    sinceDate = new Date();
                                }

                                if (getApp().callEventHandler.sendSmsToContacts(recipients, body, getBaseActivity()) == ErrorCode.eNoError)
                                    messageInput.setText("");
                            } else {
                                if (nr != null && !nr.isEmpty()) {
                                    // Manual parsing: commas are removed and the text is split on
                                    // ';'. "111;222" gives two recipients, while "111, 222"
                                    // becomes the single entry "111 222". Each entry uses the
                                    // number as both name and number, with an empty label.
                                    String[] nrs = nr.replaceAll(",", "").trim().split(";");
                                    for (String number : nrs) {
                                        recipients.add(new CallDirection.ContactEntry(number.trim(), number.trim(), ""));
                                    }

                                    if (sinceDate == null) {
                                        sinceDate = new Date();
                                    }

                                    if (getApp().callEventHandler.sendSmsToContacts(recipients, body, getBaseActivity()) == ErrorCode.eNoError)
                                        messageInput.setText("");
                                }
                            }
                        }
                        else {
                            // No recipient entered
                            getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.HistoryDetailsSmsActivity_NoRecipient), Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }
                else {
                    // Empty message
                    getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.HistoryDetailsSmsActivity_NoMessage), Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }

            // Hide the keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden after every send attempt by a logged-on user, including the
            // ones that show an error message.
            imm.hideSoftInputFromWindow(this.messageInput.getWindowToken(), 0);
        } else {
            showLoginPopup();
        }
    }

    // Recipient procedures
    private void addRecipient(String recipient, String number) {
        // The label is null, so the suggestion row layout shows only the number for such entries.
        CallDirection.ContactEntry contactEntry = new CallDirection.ContactEntry(recipient, number, null);

        recipientsView.addObject(contactEntry);
    }

    private ArrayList<CallDirection.ContactEntry> getRecipients() {
        // A new list is built on each call, so callers can append to it without changing the
        // tokens.
        ArrayList<CallDirection.ContactEntry> recipients = new ArrayList<>();
        for (Object obj: recipientsView.getObjects()) {
            recipients.add((CallDirection.ContactEntry) obj);
        }

        return recipients;
    }

    private void updateCounter() {
        // The lock guards the static smsCounter, which every instance of this fragment writes
        // through readSmsInfo.
        CLock.getInstance().myLock();

        String text = messageInput.getText().toString();

        getApp().callEventHandler.readSmsInfo(text, text.length(), smsCounter);

        // Shows remaining capacity over parts: with capacity 160, used 20 and parts 1, the text is
        // "140/1".
        String currentCounter = String.format(Locale.US, "%d/%d", (smsCounter.capacity - smsCounter.used), smsCounter.parts);
        counterView.setText(currentCounter);

        if (this.maxLength != smsCounter.maxLength) {
            this.maxLength = smsCounter.maxLength;
            InputFilter LengthFilter = new InputFilter.LengthFilter(maxLength);
            // setFilters replaces every filter on the input, so this length filter is the only one
            // installed.
            messageInput.setFilters(new InputFilter[]{LengthFilter});
        }
        CLock.getInstance().myUnlock();
    }

    /**
     * Falls back to the number itself when messagesView has no contact for it.
     */
    private String resolveDisplayName(String phoneNr) {
        String result = phoneNr;
        // get contact information
        ContactEntry entry = getApp().messagesView.findContactByPhone(phoneNr);
        if (entry != null) {
            result = entry.getName();
        }
        return result;
    }

    private boolean hasRecipients() {
        // Counts tokens only; typed text that has not become a token does not count.
        return recipientsView.getObjects().size() > 0;
    }

    /**
     * Flattens the forced contacts into one suggestion per phone number, sized assuming two
     * numbers per contact. When getForcedContacts2 returns null, the previous adapter stays in
     * place; otherwise a new adapter replaces it on every call.
     */
    private void refreshContacts() {
        ContactEntry[] forcedContacts = getApp().messagesView.getForcedContacts2();

        if (forcedContacts != null) {
            // Create a list of all the contact info so we can display the contacts
            List<CallDirection.ContactEntry> allContacts = new ArrayList<CallDirection.ContactEntry>(forcedContacts.length*2);
            for (ContactEntry contact : forcedContacts) {
                // Add all the contact numbers
                for (ContactEntry.ContactNumber number : contact.getNumbers()) {
                    // Add it to the list
                    allContacts.add(new CallDirection.ContactEntry(contact.getName(), number.number, number.label));
                }
            }

            recipientsView.setAdapter(new ContactSuggestionAdapter(getApp(), R.layout.listview_row_dialer_predictivecontact_item, allContacts));
        }
    }

    private void loadHistory() {
        if (hasRecipients()) {
            // Get the numbers for the recipients
            ArrayList<PhoneNumber> numbers = new ArrayList<>();
            for (CallDirection.ContactEntry entry : getRecipients()) {
                numbers.add(new PhoneNumber(entry.number));
            }

            // Fill the list
            if (numbers.size() >= 1 && getApp() != null) {
                if (null != getApp().messagesView) {
                    Log2.logInfo("MESSAGE", "[" + getClass().getName() + "] > updateView() -> getApp().messagesView.getSmsHistory()");
                    // Only use the date constraint when we have multiple recipients
                    this.messages = getApp().messagesView.getSmsHistory2(numbers.size() > 1 ? this.sinceDate : null, numbers);
                    showMessages(this.messages);
                }
            }
        } else {
            // Get the numbers for the recipients
            ArrayList<PhoneNumber> numbers = new ArrayList<>();

            // Without tokens, the raw text is treated as one phone number. Since the list then
            // holds exactly one number, the date constraint is always null here, and empty text
            // leaves the list as it was.
            String nr = this.recipientsView.getText().toString();
            if (nr != null && !nr.isEmpty()) {
                numbers.add(new PhoneNumber(nr));
                // Fill the list
                if (numbers.size() == 1) {
                    Log2.logInfo("MESSAGE", "[" + getClass().getName() + "] > updateView() -> getApp().messagesView.getSmsHistory()");
                    // Only use the date constraint when we have multiple recipients
                    this.messages = getApp().messagesView.getSmsHistory2(numbers.size() > 1 ? this.sinceDate : null, numbers);
                    showMessages(this.messages);
                }
            }
                Log2.logInfo("MESSAGE", "[" + getClass().getName() + "] > updateView() -> recipients: " + recipientsView.getText());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The row's SmsMessage comes from the tag set in MessageAdapter.getView.
        final SmsModels.SmsMessage message = (SmsModels.SmsMessage) v.getTag();

        MenuItem item = menu.add(0, 1, 1, R.string.context_menu_copy_text);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ComposeMessageFragment.this.setClipboardString("SMS", message.text);
                return true;
            }
        });

        item = menu.add(0, 2, 1, R.string.context_menu_remove_message);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Deletes by the message's own number and id.
                getApp().messagesView.deleteSmsById(message.number, message.id);
                return true;
            }
        });

        item = menu.add(0, 3, 1, R.string.context_menu_resend_message);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Resend copies the text into the input and goes through sendMessage, so it goes
                // to the current recipients and passes the same login and empty-field checks.
                ComposeMessageFragment.this.messageInput.setText(message.text);
                ComposeMessageFragment.this.sendMessage();
                return true;
            }
        });

        super.onCreateContextMenu(menu, v, menuInfo);
    }
    /**
     * Adapter for the history rows. getItem is routed through getMessage so the context menu and
     * the list read the same backing list that was passed in.
     */
    private class MessageAdapter extends ArrayAdapter {
        private Context context;

        private List<SmsModels.SmsMessage> messages;
        private int layoutResId;
        /**
         * One animation instance shared by every row in the sendRequestSuccess state: alpha from
         * 0.4 to 1 over 500 ms, reversing endlessly so the icon pulses.
         */
        private Animation pendingAnimation;

        // ---------------------------------------------------------------
        // View components
        // ---------------------------------------------------------------
        private TextView bodyView;
        /**
         * These view fields are reassigned on every getView call and hold only the most recently
         * bound row.
         */
        private TextView dateView;
        private ImageView statusView;

        @Override
        public Object getItem(int i) {
            return getMessage(i);
        }

        public MessageAdapter(Context context, int layoutResourceId, List<SmsModels.SmsMessage> items) {
            super(context, layoutResourceId, items);

            this.context = context;
            this.layoutResId = layoutResourceId;
            this.messages = items;

            pendingAnimation = new AlphaAnimation(0.4f, 1.0f);
            pendingAnimation.setDuration(500);
            pendingAnimation.setInterpolator(new AccelerateInterpolator());
            pendingAnimation.setRepeatMode(Animation.REVERSE);
            pendingAnimation.setRepeatCount(Animation.INFINITE);
        }

        @Override
        public int getCount() {
            if (this.messages == null) {
                return 0;
            }
            return this.messages.size();
        }

        /**
         * A null list yields null; an index outside the list throws from List.get.
         */
        public SmsModels.SmsMessage getMessage(int i) {
            if (this.messages == null) {
                return null;
            }
            return this.messages.get(i);
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            if (v == null) {
                v = ComposeMessageFragment.this.getLayoutInflater(null).inflate(this.layoutResId, parent, false);
            }

            // Grab message row
            SmsModels.SmsMessage message = getMessage(position);

            if (message != null) {
                this.bodyView = (TextView) v.findViewById(R.id.history_details_sms_row_textview_text);
                this.dateView = (TextView) v.findViewById(R.id.history_details_sms_row_textview_date);
                this.statusView = (ImageView) v.findViewById(R.id.history_details_sms_row_imageview_status);

                // Every bind first resets the row to the sent style, so a recycled view that
                // showed a received message does not keep its right alignment or colors.
                bodyView.setGravity(Gravity.START);
                dateView.setGravity(Gravity.START);

                dateView.setTextColor(ContextCompat.getColor(context, R.color.ContentSubText));

                bodyView.setBackgroundResource(R.drawable.sms_cloud_send);
                bodyView.getBackground().setColorFilter(
                        ContextCompat.getColor(ComposeMessageFragment.this.getBaseActivity(),
                                R.color.SMSSendBackground), PorterDuff.Mode.SRC_ATOP);
                bodyView.setTextColor(ContextCompat.getColor(context, R.color.SMSSendText));
                bodyView.setLinkTextColor(ContextCompat.getColor(context, R.color.ContentTextLink));

                Log2.logTrace("SmsLogAdapter", "SmsLogAdapter.getView(), position: " + position + ", sms: " + message.text + ", result: " + message.status);
                switch (message.status) {
                    // Both failure states and unknown show the error icon without animation.
                    case sendResponseFailed:
                    case sendRequestFailed:
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_sms_error_color_24dp);
                        statusView.setAnimation(null);
                        break;
                    case sendRequestSuccess:
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_sms_success_color_24dp);
                        // Only this state pulses the success icon; sendResponseSuccess shows the
                        // same icon without animation.
                        statusView.setAnimation(pendingAnimation);
                        break;
                    case sendResponseSuccess:
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_sms_success_color_24dp);
                        statusView.setAnimation(null);
                        break;
                    case unknown:
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_sms_error_color_24dp);
                        statusView.setAnimation(null);
                        break;
                    case receiveSuccess:
                        // Received messages are aligned to the end, use the receive bubble and
                        // colors, and hide the status icon.
                        bodyView.setGravity(Gravity.END);
                        dateView.setGravity(Gravity.END);
                        bodyView.setBackgroundResource(R.drawable.sms_cloud_receive);
                        bodyView.getBackground().setColorFilter(
                                ContextCompat.getColor(ComposeMessageFragment.this.getBaseActivity(),
                                        R.color.SMSReceivedBackground), PorterDuff.Mode.SRC_ATOP);
                        statusView.setVisibility(View.GONE);
                        statusView.setAnimation(null);
                        bodyView.setTextColor(ContextCompat.getColor(context, R.color.SMSReceivedText));
                        bodyView.setLinkTextColor(ContextCompat.getColor(context, R.color.ContentTextLink));
                        break;
                }

                // The link mask is set before setText so links are detected in the new text.
                bodyView.setAutoLinkMask(Linkify.ALL);
                bodyView.setText(message.text);
                // Medium date and time in the device's default locale.
                dateView.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(message.date));
            }

            // The tag is set even when the message is null, and the row is registered for the
            // context menu on every bind.
            v.setTag(message);
            ComposeMessageFragment.this.registerForContextMenu(v);
            return v;
        }


    }
    private class ContactSuggestionAdapter extends FilteredArrayAdapter {
        public ContactSuggestionAdapter(Context context, int resource, List<CallDirection.ContactEntry> items) {
            super(context, resource, items);
        }

        @Override
        protected boolean keepObject(Object obj, String mask) {
            return matchesContact((CallDirection.ContactEntry) obj, mask);
        }

        protected boolean matchesContact(CallDirection.ContactEntry entry, String mask) {
            // Name match is a case-insensitive substring test, so an empty mask matches every
            // entry. Otherwise only the digits are compared: mask "+31 6" becomes "316", which
            // matches "+31 (6) 123" reduced to "316123". A mask with no digits that misses the
            // name is rejected.
            mask = mask.toLowerCase();

            if (entry.name.toLowerCase().contains(mask)) {
                return true;
            }


            String number = entry.number.toLowerCase();
            mask = mask.replaceAll("[^0-9]", "");
            if (mask.length() > 0) {
                number = number.replaceAll("[^0-9]", "");
                if (number.contains(mask)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listview_row_dialer_predictivemessagecontact_item, parent, false);
            }

            CallDirection.ContactEntry entry = (CallDirection.ContactEntry) getItem(position);

            TextView textView = (TextView) convertView.findViewById(R.id.TextViewContactName);
            TextView textView2 = (TextView) convertView.findViewById(R.id.TextViewPhoneNumber);

            // With a label the second line reads like "Mobile: 0612", and without one it shows
            // only the number; an empty label still takes the labelled form.
            if (entry.label != null) {
                textView.setText(entry.name);
                textView2.setText(String.format(Locale.US, "%s: %s", entry.label, entry.number));
            } else {
                textView.setText(entry.name);
                textView2.setText(entry.number);
            }

            return convertView;
        }
    }

    private void refrehPhoneNumberList(String firstNumber) {
        // Collects recipient numbers, skipping an entry equal to the one just before it, because
        // firstNumber is moved forward on each added number. ["111","111","222"] gives 111 and
        // 222, while non-adjacent repeats are kept. With the "" passed in from the broadcast, the
        // first comparison skips only an empty entry.
        List<PhoneNumber> listOfNumberForThisContact = new ArrayList<>();
        if (hasRecipients()) {
            PhoneNumber number;
            for (CallDirection.ContactEntry recipient : getRecipients()) {
                if (recipient.number.contentEquals(firstNumber))
                    continue;
                number = new PhoneNumber(recipient.number);
                listOfNumberForThisContact.add(number);
                firstNumber = recipient.number;
            }
        }
        else {
            if (recipientsView.getText() == null || recipientsView.getText().toString().isEmpty()) {
                Log2.logInfo("MESSAGE", "[" + getClass().getName() + "] > receive(): No Recipient(s) found -> skip update");
                return;
            }

            // Same manual parsing as sendMessage: commas are removed and the text is split on ';'.
            String[] nrs = recipientsView.getText().toString().replaceAll(",", "").trim().split(";");
            PhoneNumber number;
            for (String nr : nrs) {
                if (nr.trim().contentEquals(firstNumber))
                    continue;

                number = new PhoneNumber(nr.trim());
                listOfNumberForThisContact.add(number);
                firstNumber = nr.trim();
            }
        }
        Log2.logInfo("MESSAGE", "[" + getClass().getName() + "] > receive() -> call getApp().messagesView.getSmsHistory() for nr: " + firstNumber + " (" + listOfNumberForThisContact.size() + ")");

        ArrayList<SmsConversations.SmsConversation> threads = getApp().messagesView.getSmsThreads();
        // Keeps every conversation containing any collected number and groups its messages by
        // exact date in a TreeMap, so the merged list runs in ascending date order and messages
        // with equal dates keep the order in which they were collected.
        SortedMap<java.util.Date, ArrayList<SmsModels.SmsMessage>> messagesSortedByDate = new TreeMap<>();
        if (threads != null && threads.size() > 0) {
            for (SmsConversations.SmsConversation currentConversation : threads) {
                Boolean found = false;
                for (PhoneNumber currentPhoneNumber: listOfNumberForThisContact) {
                    if (currentConversation.contains(currentPhoneNumber))
                        found = true;
                }
                if (!found)
                    continue;

                for (SmsModels.SmsMessage currentMessage : currentConversation.getMessages()) {
                    ArrayList<SmsModels.SmsMessage> messageInThisDay = messagesSortedByDate.get(currentMessage.date);
                    if (messageInThisDay == null) {
                        messageInThisDay = new ArrayList<>();
                        messagesSortedByDate.put(currentMessage.date, messageInThisDay);
                    }
                    messageInThisDay.add(currentMessage);
                }
            }
            final ArrayList<SmsModels.SmsMessage> sortedMessage = new ArrayList<>();
            for (ArrayList<SmsModels.SmsMessage> messageInThisDay: messagesSortedByDate.values()) {
                for (SmsModels.SmsMessage currentMessage: messageInThisDay) {
                    sortedMessage.add(currentMessage);
                }
            }

            // When there are no threads, messages is left as it was and the previous list is shown
            // again.
            messages = sortedMessage;
        }

            showMessages(messages);

    }

    private void showMessages(ArrayList<SmsModels.SmsMessage> messages) {
        // Fill the view
        Log2.logInfo("MESSAGE", "[" + getClass().getName() + "] > fillView() -> messages: " + (messages != null ? messages.size() : 0));

        MessageAdapter adapter = null;

        if (messages != null) {
            // A null list passes a null adapter, which empties the history view; otherwise a new
            // adapter replaces the old one on every call.
            adapter = new MessageAdapter(getActivity(), R.layout.listview_row_composemessage_message, messages);
        }

        // Set the adapter
        historyList.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof BaseFragment.OnDetailChangeListener) {
            // The host must implement both interfaces; the detail listener is checked first, so a
            // host missing both fails on that one.
            m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnDetailChangeListener");
        }

        if (context instanceof BaseFragment.OnFooterVisibilityListener) {
            m_onFooterVisibilityListener = (BaseFragment.OnFooterVisibilityListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnFooterVisibilityListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Callbacks that use these listeners after detach would get null.
        m_onDetailChangeListener = null;
        m_onFooterVisibilityListener = null;
    }

    public void onRecipientAdded(CallDirection.ContactEntry entry) {
        // Adding or removing a recipient reloads the history for the new set of tokens.
        loadHistory();
    }

    public void onRecipientRemoved(CallDirection.ContactEntry entry) {
        loadHistory();
    }

    public static int getLayoutIds() {
        // Static so onCreateView can inflate the layout without per-instance state.
        return R.layout.detail_fragment_compose_message;
    }
}
