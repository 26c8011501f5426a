/*
 * Shows one contact's phone numbers and call history and lets the user pick a number and a call
 * type to dial. onCreate reads the detail type and the contact's id, name or number from saved
 * state or arguments, then loadContactData resolves a ContactEntry into label and number arrays
 * and avatar bitmaps. onCreateView turns those arrays into deduplicated phone rows and shows the
 * avatars. onResume rebuilds both list adapters and posts a layout pass that splits the free
 * height between the lists. A row tap opens CallTypePopup, and the chosen call type comes back as
 * a broadcast that checks runtime permissions before dialing through CallManager.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.account.AppUserControlListener;
import solredor.MobileVoip.account.AppSettings;
import solredor.MobileVoip.account.CallManager;
import solredor.MobileVoip.adapters.CallHistoryAdapter;
import solredor.MobileVoip.adapters.PhoneNumberAdapter;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.NonWidgets.ContactName;
import solredor.MobileVoip.NonWidgets.ContactSource;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.CallTypePopup;
import solredor.VoipJumper.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;
import shared.MobileVoip.CallLogStore;
import shared.contacts.ContactEntry;

/**
 * The host activity must implement both BaseFragment.OnDetailChangeListener and
 * BaseFragment.OnDisplayDetailFragmentListener, or onAttach throws; the detail-change listener is
 * told true on every resume and false on destroy.
 */
public class ContactDetailsFragment extends BaseDetailsFragment {

    /**
     * The phone row last tapped while logged on; its firstName field carries the number that is
     * dialed.
     */
    private ContactName selectedItem;
    /**
     * Set from the popup broadcast extra and compared, ignoring case, with "VOIP Call" and "Local
     * Access"; placeCall reuses it.
     */
    private String selectedCallType;
    /**
     * Calls from every shown number merged into one list and sorted; created in the constructor,
     * so it is never null.
     */
    private ArrayList<CallLogStore.Call> callHistory;

    // number labels
    private String[] labels;
    /**
     * Read in step with labels in onCreateView, so labels needs at least as many entries as
     * numbers; in History mode it holds only the one number passed in.
     */
    private String[] numbers;

    /**
     * -1 means no row is highlighted; set on a tap and reset to -1 when the popup-gone broadcast
     * arrives.
     */
    private int selectedRow;

    /**
     * Static, so every instance shares one value; onCreateView resets it to 0 whenever the contact
     * has at least one phone row.
     */
    private static int selectedPosition;

    private ListView phoneListView;
    private PhoneNumberAdapter phoneAdapter;
    private ListView historyListView;
    private CallHistoryAdapter historyAdapter;
    /**
     * Its height, minus the phone list's top, is the space that onResume splits between the phone
     * and history lists.
     */
    private RelativeLayout detailsHolder;

    private ImageView smallAvatarView, largeAvatarView;
    /**
     * Filled by loadContactData and applied to the image views in onCreateView; a view created
     * before loading finishes keeps the placeholder.
     */
    private Bitmap avatarBitmap, largePhotoBitmap;

    /**
     * Phone contacts are looked up by contactId, Voip contacts by contactName, and History entries
     * by name and then number.
     */
    private String contactId;
    private String contactName;
    private String contactNumber;
    private ContactEntry.ContactType contactType;
    private ContactDetailType detailType;

    private TextView nameTextView;

    // contact's phones as ContactName list (value, label)
    private ArrayList<ContactName> phoneEntries;

    // height of one details row in pixels
    private int itemHeight;

    /**
     * Defaults keep both types Unknown and no row highlighted, so a fragment created without
     * arguments loads nothing and shows no rows.
     */
    public ContactDetailsFragment() {
        super();
        phoneEntries = new ArrayList<>();
        callHistory = new ArrayList<>();
        contactType = ContactEntry.ContactType.Unknown;
        detailType = ContactDetailType.Unknown;
        selectedRow = -1;
        itemHeight = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments; since onPause writes the current identifiers back
        // into the arguments, either source holds the latest values.
        Bundle args = savedInstanceState;
        if (args == null) args = getArguments();
        if (args != null) {
            // A missing key reads as -1 here and as 0 for the contact type below.
            detailType = ContactDetailType.valueOf(args.getInt("ContactDetailType", -1));
            switch (detailType) {
                case Contact:
                    // Only the identifier that matches the contact type is kept, so
                    // loadContactData chooses the lookup by the type alone.
                    contactType = ContactEntry.ContactType.fromValue(args.getInt("ContactType", 0));
                    switch(contactType) {
                        case Phone:
                            contactId = args.getString("ContactId");
                            contactName = null;
                            break;
                        case Voip:
                            contactId = null;
                            contactName = args.getString("ContactName");
                            break;
                        default:
                            break;
                    }
                    break;
                // contactType is forced to Unknown so that loadContactData takes its
                // name-then-number lookup, which can build a contact that is not stored.
                case History:
                    contactType = ContactEntry.ContactType.Unknown;
                    contactName = args.getString("ContactName");
                    contactNumber = args.getString("ContactNumber");
                    break;
                default:
                    break;
            }

            // Loading here, before the view exists, gives onCreateView the number arrays and
            // bitmaps it needs.
            loadContactData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);

        phoneListView = (ListView) view.findViewById(R.id.ListViewPhoneList);
        phoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Calling requires a logged-on account; any other user state shows the login popup
                // and leaves the selection unchanged.
                boolean isLoggedIn = ((MobileVoipApplication) getBaseActivity().getApplication()).userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn;
                if (isLoggedIn) {
                    selectedItem = (ContactName) adapterView.getItemAtPosition(position);
                    if (selectedItem != null) {
                        selectedRow = position;
                        phoneAdapter.setSelectedRow(selectedRow);

                        // getLocationOnScreen counts the status bar, so its height is subtracted
                        // to place the popup in window coordinates; for example, a row at screen y
                        // 300 under a 60-pixel bar gives 240.
                        int statusBarHeight = getStatusBarHeight();

                        int[] pos = new int[2];
                        view.getLocationOnScreen(pos);

                        CallTypePopup.getInstance().show(getBaseActivity(), pos[1] - statusBarHeight,
                                pos[0], view.getHeight(), getNavigationBarHeight());

                        // Redraws the rows so the adapter paints the highlight for selectedRow.
                        phoneAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    showLoginPopup();
                }
            }
        });

        historyListView = (ListView) view.findViewById(R.id.ListViewHistoryDetailsCallsCalls);
        detailsHolder = (RelativeLayout) view.findViewById(R.id.contact_details_holder);

        nameTextView = (TextView) view.findViewById(R.id.ContactDetailsTextViewName);

        // Holds number plus label keys seen so far: "555" with "Home" gives "555Home", so the same
        // number under a second label still gets its own row, while an exact repeat is skipped.
        Vector<String> phones = new Vector<>();

        // display contact name
        if (contactName != null) nameTextView.setText(contactName);

        // phone list - phone, label
        if (numbers != null) {
            // onCreateView can run again on the same instance, and clearing here stops rows from
            // being added twice.
            phoneEntries.clear();
            int i = 0;
            for (String p : numbers) {
                if (!phones.contains(p + labels[i])) {
                    phoneEntries.add(new ContactName(p, labels[i]));
                    phones.add(p + labels[i]);
                }
                i++;
            }

            // The small avatar shows only when its setting is on, and a color tint marks the
            // placeholder when no bitmap was loaded.
            if (getApp().smsHandler.isEnabled(AppSettings.SettingKey.show_SmallContactAvatars)) {
                smallAvatarView = (ImageView) view.findViewById(R.id.ContactDetailsImageViewAvatar);
                smallAvatarView.setVisibility(View.VISIBLE);

                if (avatarBitmap != null) {
                    // Removes any placeholder tint left on this view from earlier so the real
                    // photo is not colored.
                    smallAvatarView.clearColorFilter();
                    smallAvatarView.setImageBitmap(avatarBitmap);
                }
                else {
                    smallAvatarView.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.PlaceholderAvatar));
                }
            }

            if (getApp().smsHandler.isEnabled(AppSettings.SettingKey.show_LargeContactAvatars)) {
                String photoId = "ContactDetailsLargePhoto";
                // The large photo view's id is looked up by name at run time rather than through a
                // generated R.id constant.
                largeAvatarView = (ImageView) view.findViewById(getResources().getIdentifier(
                        photoId, "id", getPackageName()));
                if (largePhotoBitmap != null) {
                    largeAvatarView.setImageBitmap(largePhotoBitmap);
                }
            }

            // we preselect the first phone number
            if (phoneEntries.size() > 0) selectedPosition = 0;
        }

        // Row height in pixels; onResume multiplies it by the row count to size the lists.
        itemHeight = getResources().getDimensionPixelSize(R.dimen.contact_details_item_height);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The contact and its history are reloaded on every resume, so edits made while paused
        // show up.
        refreshAdapters();
        m_onDetailChangeListener.onDetailChanged(true, this);

        // adapt list heights to the available space
        View view = getView();
        if (view == null) return;
        // Posting defers the sizing until after layout, when getHeight and getTop return real
        // values rather than 0.
        view.post(new Runnable() {
            @Override
            public void run() {
                int height = 0;
                int historyHeight = 0;
                int phoneHeight = 0;

                int callHistoryCount = callHistory.size();
                if (callHistoryCount > 0) {
                    // Example: a 1000-pixel holder with the phone list at top 200 leaves 800; in
                    // Contact mode with 3 numbers and 100-pixel rows the phone list gets min(300,
                    // 200) = 200 and history gets 600, and in History mode they get 100 and 700.
                    int detailsHeight = detailsHolder.getHeight() - phoneListView.getTop();
                    switch (detailType) {
                        case History:
                            // show only one row of phone
                            phoneHeight = itemHeight;
                            historyHeight = detailsHeight - phoneHeight;
                            break;
                        case Contact:
                            // Shows at most two phone rows; a contact with one number gets exactly
                            // one row height.
                            phoneHeight = (phoneEntries.size() * itemHeight < 2 * itemHeight) ?
                                    phoneEntries.size() * itemHeight :
                                    2 * itemHeight;
                            historyHeight = detailsHeight - phoneHeight;
                            break;
                        // Any other detail type leaves both heights at 0.
                        default:
                            break;
                    }
                    // show history
                    RelativeLayout.LayoutParams historyLayoutParams = (RelativeLayout.LayoutParams)
                            historyListView.getLayoutParams();
                    historyLayoutParams.height = historyHeight;
                    historyListView.setLayoutParams(historyLayoutParams);

                    // adapt height of phone string
                    RelativeLayout.LayoutParams phoneLayoutParams = (RelativeLayout.LayoutParams)
                            phoneListView.getLayoutParams();
                    phoneLayoutParams.height = phoneHeight;
                    phoneListView.setLayoutParams(phoneLayoutParams);
                }
                else {
                    // With no calls, only Contact mode sizes the phone list, again capped at two
                    // rows; other detail types set its height to 0.
                    switch (detailType) {
                        case Contact:
                            height = (phoneEntries.size() * itemHeight < 2 * itemHeight) ?
                                    phoneEntries.size() * itemHeight :
                                    2 * itemHeight;
                            break;
                        default:
                            break;
                    }
                    // adapt height of phone string
                    RelativeLayout.LayoutParams phoneLayoutParams = (RelativeLayout.LayoutParams)
                            phoneListView.getLayoutParams();
                    phoneLayoutParams.height = height;
                    phoneListView.setLayoutParams(phoneLayoutParams);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writing into the arguments lets a later onCreate without saved state read identifiers
        // that loadContactData may have changed, such as the resolved name.
        Bundle args = getArguments();
        if (args != null) {
            saveContactState(args);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveContactState(outState);
    }

    /**
     * Empty or null strings are not written, so a restore reads the key as missing and gets null;
     * both type enums are stored as their int values.
     */
    private void saveContactState(Bundle el) {
        if (contactId != null && !contactId.isEmpty()) el.putString("ContactId", contactId);
        if (contactName != null && !contactName.isEmpty()) el.putString("ContactName", contactName);
        if (contactNumber != null && !contactNumber.isEmpty()) el.putString("ContactNumber", contactNumber);
        if (contactType != null) el.putInt("ContactType", contactType.getValue());
        if (detailType != null) el.putInt("ContactDetailType", detailType.getValue());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreate and onCreateView and overwrites the identifiers with the saved ones;
        // the data already loaded in onCreate came from the same bundle.
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            contactId = savedInstanceState.getString("ContactId", null);
            contactName = savedInstanceState.getString("ContactName", null);
            contactNumber = savedInstanceState.getString("ContactNumber", null);
            contactType = ContactEntry.ContactType.fromValue(
                    savedInstanceState.getInt("ContactType", 0));
            detailType = ContactDetailType.valueOf(
                    savedInstanceState.getInt("ContactDetailType", -1));
        }
    }

    @Override
    public void onDestroy() {
        // The listener is told before the base class tears down, while this fragment is still
        // fully set up.
        m_onDetailChangeListener.onDetailChanged(false, this);
        super.onDestroy();
    }

    /**
     * Asks contactsView for the calls matching contactName and each phone row's number, then
     * merges and sorts them; with a null contactName the previous list is left unchanged.
     */
    private void loadCallHistory() {
        if (contactName != null) {
            callHistory.clear();

            // fill call history for all the contact numbers
            for (int i = 0; i < phoneEntries.size(); i++) {
                String p = phoneEntries.get(i).firstName;
                if (p != null) {
                    if (getApp() != null &&
                        getApp().contactsView != null) {

                        ArrayList<CallLogStore.Call> history = getApp().contactsView.getHistoryCalls(contactName, p);
                        if (history != null && history.size() > 0) {
                            callHistory.addAll(history);
                        }
                    }
                    else {
                        // If the application or its contacts view is missing, the loop stops and
                        // the list keeps whatever was gathered so far.
                        break;
                    }
                }
            }

            if (callHistory.size() > 0) {
                // CallLogStore.Call must be Comparable; the order shown is its natural order, across
                // all numbers together.
                Collections.sort(callHistory);
            }
        }
    }

    /**
     * Requires onCreateView to have run, since it sets adapters on both list views; it is called
     * from onResume and from the call-log broadcast.
     */
    private void refreshAdapters() {
        loadContactData();
        // loadCallHistory reads phoneEntries as onCreateView built them, not the arrays
        // loadContactData has just refreshed.
        loadCallHistory();

        // phone
        phoneAdapter = new PhoneNumberAdapter(getActivity(),
                R.layout.listview_row_contactdetails_item, phoneEntries, this);
        phoneListView.setAdapter(phoneAdapter);
        phoneAdapter.notifyDataSetChanged();

        // call history
        if (callHistory != null && callHistory.size() > 0) {
            historyAdapter = new CallHistoryAdapter(getActivity(),
                    R.layout.listview_row_history_calldetails_item, callHistory, true);
            historyListView.setAdapter(historyAdapter);
            historyAdapter.notifyDataSetChanged();

            historyListView.setVisibility(View.VISIBLE);
        } else {
            historyListView.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the contact that matches the current identifiers and fills contactName, labels,
     * numbers and the avatar bitmaps from it; when no contact is found, contactName becomes empty
     * and the arrays keep their old values.
     */
    private void loadContactData() {
        ContactSource contactSource = ContactSource.getInstance();
        ContactEntry contact = null;

        if (getApp() != null && getApp().contactsView != null && contactType != null) {
            switch (contactType) {
                case Phone:
                    if (contactId != null) contact = getApp().contactsView.findContactById(contactId);
                    break;
                case Voip:
                    if (contactName != null) contact = getApp().contactsView.findContactByName(contactName);
                    break;
                case Unknown:
                    // look up by name if the name differs from the number
                    if (contactName != null && contactNumber != null && contactName.compareToIgnoreCase(contactNumber) != 0) {
                        contact = getApp().contactsView.findContactByName(contactName);
                    }
                    // otherwise look up by number
                    if (contactNumber != null && contact == null) {
                        contact = getApp().contactsView.findContactByPhone(contactNumber);
                    }
                    // no stored contact: build one from name and number
                    if (contact == null) {
                        contact = new ContactEntry();
                        if (contactName == null || contactName.isEmpty()) contactName = contactNumber;
                        contact.setName(contactName);
                        if (contactNumber != null) {
                            contact.addNumber(contactNumber, getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED));
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        if (contact != null) {
            // Replaces the passed name with the stored contact's name, and saveContactState later
            // persists that value.
            contactName = contact.getName();

            // labels has at least one slot, so labels[0] can be written below even when the
            // contact has no numbers.
            if (contact.getNumbers().length > 0) {
                labels = new String[contact.getNumbers().length];
            }
            else {
                labels = new String[1];
            }

            // Outside Contact mode only the number passed in is shown, labeled with the matching
            // stored number's label, compared ignoring case, or else the unspecified label.
            if (detailType != ContactDetailType.Contact) {
                // check if we can find a matching label
                for (ContactEntry.ContactNumber cn : contact.getNumbers()) {
                    if (cn.number.compareToIgnoreCase(contactNumber) == 0) {
                        labels[0] = cn.label;
                        break;
                    }
                }
                if (labels[0] == null || labels[0].isEmpty())
                    labels[0] = getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);

                // phone list for call history
                numbers = new String[1];
                numbers[0] = contactNumber;
            }
            else {
                // build labels list
                int i = 0;
                for (ContactEntry.ContactNumber cn : contact.getNumbers()) {
                    labels[i] = cn.label;
                    i += 1;
                }

                // full phone list
                numbers = new String[contact.getNumberValues().size()];
                numbers = contact.getNumberValues().toArray(numbers);
            }

            // load small avatar
            if (!contact.hasAvatar()) {
                contact.setAvatar(getApp().contactsView.getContactPhoto(contact.getContactId()));
            }
            if (contact.hasAvatar()) {
                avatarBitmap = contact.getAvatar();
            }

            // load large avatar
            if (getApp().smsHandler.isEnabled(AppSettings.SettingKey.show_LargeContactAvatars)) {
                if (!contact.hasLargePhoto()) {
                    // This local variable hides the field of the same name, which is why the field
                    // is written through this.
                    Bitmap largePhotoBitmap = contactSource.loadThumbnail(contact.getContactId());
                    if (largePhotoBitmap != null) {
                        contact.setLargePhoto(largePhotoBitmap);
                        this.largePhotoBitmap = contact.getLargePhoto();
                    }
                }
                else {
                    this.largePhotoBitmap = contact.getLargePhoto();
                }
            }
        }
        else {
            contactName = "";
        }
    }

    /**
     * Reads the static shared across all instances, not a per-fragment value.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription receivers) {
        Log2.logWarning("FRAGMENT", "[ContactDetailsFragment] - registerBroadcastReceivers: Register receivers");

        // The call type popup broadcasts the user's choice; dialing uses the row stored in
        // selectedItem, so nothing happens when no row was tapped.
        receivers.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR", new IntentDispatcher.IntentHandler() {
            @Override
            public void receive(Intent intent) {
                selectedCallType = intent.getStringExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE");

                if (selectedItem != null) {
                    boolean isPermissionError = false;
                    // On Android 6.0 (API 23) and later a VoIP call needs RECORD_AUDIO; when it is
                    // denied, a dialog explains why and no call is placed.
                    if (selectedCallType.equalsIgnoreCase("VOIP Call")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getBaseActivity() != null &&
                                ActivityCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
                        {
                            Log2.logDebug("PERMISSION", "[" + getClass().getName() +
                                    "] onItemClick() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");

                            isPermissionError = true;
                            getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Permission_Title),
                                    getBaseResources().getString(R.string.Permission_Explanation_RecordAudio),
                                    new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            BaseActivity activity = getBaseActivity();
                                            // When the system can still show its permission
                                            // prompt, this fragment becomes the activity's
                                            // currentFragment and request code 2 is used;
                                            // otherwise the app info page is opened so the user
                                            // can grant it there.
                                            if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                                                // the system may still ask for the permission
                                                activity.currentFragment = ContactDetailsFragment.this;
                                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
                                            } else {
                                                // otherwise let the user grant it in the app settings
                                                openAppInfoPage();
                                            }
                                        }
                                    }),
                                    new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextCancel), null));
                        }
                    }

                    // Local Access needs CALL_PHONE on API 23 and later, handled like the VoIP
                    // case but with request code 7.
                    if (selectedCallType.equalsIgnoreCase("Local Access")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getBaseActivity() != null &&
                                ActivityCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
                        {
                            Log2.logDebug("PERMISSION", "[" + getClass().getName() +
                                    "] onItemClick() -> We've not been granted the CALL_PHONE permission -> requestPermissions()");

                            isPermissionError = true;
                            getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Permission_Title),
                                    getBaseResources().getString(R.string.Permission_Explanation_PhoneCall),
                                    new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            BaseActivity activity = getBaseActivity();
                                            if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE)) {
                                                // the system may still ask for the permission
                                                activity.currentFragment = ContactDetailsFragment.this;
                                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 7);
                                            } else {
                                                // otherwise let the user grant it in the app settings
                                                openAppInfoPage();
                                            }
                                        }
                                    }),
                                    new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextCancel), null));
                        }
                    }

                    // A call is placed only when no permission dialog was shown; placeCall repeats
                    // this dial with the stored selection.
                    if (!isPermissionError)
                    {
                        CallManager.getInstance().dialByType("Contact Details", selectedCallType, selectedItem.firstName, contactName, getBaseActivity());
                    }
                }
            }
        });

        // The popup is gone, so the highlight is cleared and the rows are redrawn.
        receivers.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE", new IntentDispatcher.IntentHandler() {
            @Override
            public void receive(Intent intent) {
                selectedRow = -1;
                phoneAdapter.setSelectedRow(selectedRow);

                phoneAdapter.notifyDataSetChanged();
            }
        });
        // A change to the call log reloads the contact and rebuilds both adapters, so the history
        // list may appear or hide.
        receivers.subscribe("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", new IntentDispatcher.IntentHandler() {
            @Override
            public void receive(Intent intent) {
                refreshAdapters();
            }
        });
    }

    /**
     * Attach fails with ClassCastException unless the context implements both listener interfaces,
     * and each listener is stored only after its check passes.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (!(context instanceof BaseFragment.OnDetailChangeListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement " + getClass().getName()
                    + ".OnDetailChangeListener");
        }

        m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener) context;

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if ( !(context instanceof BaseFragment.OnDisplayDetailFragmentListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement " + getClass().getName()
                    + ".OnItemSelectedListener");
        }

        m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_onDetailChangeListener = null;
        m_onItemSelectedListener = null;
    }

    /**
     * selectedItem must already be set, since only its firstName is checked; the call uses the
     * same source tag and arguments as the broadcast path.
     */
    public void placeCall() {
        if (selectedCallType != null && selectedItem.firstName != null && contactName != null) {
            CallManager.getInstance().dialByType("Contact Details", selectedCallType, selectedItem.firstName, contactName, getBaseActivity());
        }
    }

    /**
     * Static so the layout resource id can be read without an instance; onCreateView inflates it.
     */
    public static int getLayoutIds() {
        return R.layout.detail_fragment_contactdetails;
    }
}
