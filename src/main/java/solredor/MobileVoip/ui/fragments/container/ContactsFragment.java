/*
 * Shows the app's contact list in a fast-scrolling ListView, places a header child fragment in the
 * header pane, and opens a detail fragment through the attached activity when a row is tapped.
 * Content comes from the app-wide contactsView. Search text, filter choices and broadcasts change
 * its filter or view, then updateContent2 or reloadContent fetch a contact array. renderContent
 * builds a fresh adapter, switches the empty and error views, and restores the saved scroll row
 * for the active filter type. Rendering, scroll-position bookkeeping and reading a tapped entry
 * each call CLock's myLock and release it with myUnlock in a finally block. On Android M and
 * later, READ_CONTACTS is checked before content is loaded when the page becomes visible.
 */
package solredor.MobileVoip.ui.fragments.container;

import GarleLin.CLock;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import solredor.MobileVoip.adapters.ContactsAdapter;
import solredor.MobileVoip.account.AppUserControlListener;
import solredor.MobileVoip.account.CallLogModel;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.TabButtonsController;
import solredor.VoipJumper.R;

import java.util.Arrays;
import java.util.HashMap;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;
import shared.contacts.ContactEntry;

/**
 * Acts as the SearchView query listener, so typed text filters the list directly through
 * onQueryTextChange and onQueryTextSubmit.
 */
public class ContactsFragment extends BaseFragment implements SearchView.OnQueryTextListener
{
    /**
     * The contact list. Its adapter is replaced on each render that finds contacts, and
     * getCurrentFilter reads it back as a ContactsAdapter.
     */
    private ListView m_lvAccount;
    private TextView  m_tvMultipleContactsErrorMessage;
    private View      m_emptyContactList;
    private View      m_emptyDetailPaneText;
    /**
     * Last query applied to the filter. The query callbacks compare it with the new query, so an
     * empty query is ignored only when the previous one was also empty.
     */
    private String    m_sSearchText                    = "";
    /**
     * First visible row per filter type, so switching back to a filter restores where it was
     * scrolled. Only non-negative rows are ever stored.
     */
    private HashMap<CallLogModel.FilterType, Integer> m_lastPositions                  = new HashMap<>();
    private BaseFragment m_headerFragment = null;
    /**
     * Set by hideMainPane and cleared by showMainPane. renderContent re-applies hiding while it is
     * set, because rendering makes the list visible again.
     */
    private boolean m_bMainPaneHidden = false;

    /**
     * Tags this body fragment as the Contacts body inside the Call tab, using fields that are not
     * declared in this class.
     */
    public ContactsFragment()
    {
        m_eTabFragmentType = TabFragmentType.Call;
        m_eBodyFragmentType = BodyFragmentType.Contacts;
    }

    public static int getLayoutIds() {
        return R.layout.fragment_contacts;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log2.logInfo("VIEW", "Creating Contacts Fragment");

        // Inflated without attaching to the container, because the framework attaches the returned
        // view itself.
        View view = inflater.inflate(getLayoutIds(), container, false);

        // Reset the search mode and the search text
        getApp().contactsView.setSecondaryFilter(false);
        getApp().contactsView.setContactFilter("");

        m_emptyContactList               = view.findViewById(R.id.empty_contact_list);
        m_tvMultipleContactsErrorMessage = (TextView) view.findViewById(R.id.MultipleContactsErrorMessage);
        m_lvAccount                      = (ListView) view.findViewById(R.id.ListViewMultipleContact);
        m_lvAccount.setFastScrollEnabled(true);
        m_lvAccount.setFastScrollAlwaysVisible(true);
        // Row taps are forwarded with the adapter view, so the entry is read from the adapter at
        // the tapped position.
        m_lvAccount.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                Log2.logInfo("FRAGMENT", "contacts.onclick");
                ContactsFragment.this.onContactClicked(adapterView, view, position, id);
            }
        });

        FragmentManager fmgr = getChildFragmentManager();
        FragmentTransaction ftran = fmgr.beginTransaction();
        // After re-creation, the child fragment manager already holds the header under this tag,
        // so it is reused rather than added a second time. Only a missing header leads to a new
        // instance and a commit.
        m_headerFragment = (BaseFragment) fmgr.findFragmentByTag(ContainerHeaderFragment.class.getName());
        if (m_headerFragment == null) {
            m_headerFragment = ContainerHeaderFragment.newInstance();
            ftran.replace(R.id.header_pane, m_headerFragment, ContainerHeaderFragment.class.getName());
            ftran.commit();
        }

        m_emptyDetailPaneText = view.findViewById(R.id.empty_detail_pane_text);
        // The placeholder exists only in layouts that have a detail pane. It is shown only while
        // no fragment occupies that pane.
        if (m_emptyDetailPaneText != null && getChildFragmentManager().findFragmentById(R.id.detail_pane) == null) {
            Drawable drawable = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_contact_acount_white_96dp);
            drawable.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);
            m_emptyDetailPaneText.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public boolean onKeyboardVisibilityChanged(boolean bVisible)
    {
        if (m_headerFragment != null) {
            Display display = this.getActivity().getWindowManager().getDefaultDisplay();
            Point   size    = new Point();
            display.getSize(size);

            // getDimension returns pixels, the same unit as the display size it is compared with.
            int iSmallHeight = (int) getResources().getDimension(R.dimen.small_screen_height);
            // Only displays no taller than small_screen_height hide the footer while the keyboard
            // is up, which gives its height to the list. For example, a 700 px display against an
            // 800 px threshold hides it, and a taller one keeps it.
            if (size.y <= iSmallHeight) {
                View view = this.getView();
                if (view != null) {
                    View pane = view.findViewById(R.id.footer_pane);
                    if (bVisible)
                        pane.setVisibility(View.GONE);
                    else
                        pane.setVisibility(View.VISIBLE);
                }
            }

            // Returns the header's answer, so the base handling is skipped whenever a header
            // exists.
            return m_headerFragment.onKeyboardVisibilityChanged(bVisible);
        }

        return super.onKeyboardVisibilityChanged(bVisible);
    }

    @Override
    public void refreshPage(boolean bVisible)
    {
        Log2.logDebug("FRAGMENT", "[" + getClass().getName() + "] Refresh Contacts -> bVisible: " + bVisible);

        // A hidden page does no work: the permission check, the base refresh and the header
        // refresh all run only when visible.
        if (!bVisible)
            return;

        // Loads content, or asks for the permission, before the base and header refreshes run.
        requestContactsPermission(bVisible);

        super.refreshPage(bVisible);

        if (m_headerFragment != null)
            m_headerFragment.refreshPage(bVisible);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Runs before the superclass call, so the first load happens as soon as the hosting
        // activity exists.
        requestContactsPermission(true);

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns the saved first visible row for the filter, or -1 when nothing was ever saved for
     * that filter.
     */
    private int getLastPosition(CallLogModel.FilterType filter)
    {
        CLock.getInstance().myLock();
        try {
            TraceScope.logFormat(this, "getLastPosition - view=%s, position=%d", filter, -1);
            return m_lastPositions.containsKey(filter) ? m_lastPositions.get(filter) : -1;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Content loads at once when the platform is below M, no activity is attached, or
     * READ_CONTACTS is granted. When it is denied, this fragment is recorded as the activity's
     * current fragment, the permission is requested, and the load is skipped.
     */
    private void requestContactsPermission(boolean bVisible)
    {
        BaseActivity activity = getBaseActivity();

        Log2.logInfo("FRAGMENT", "[" + getClass().getName() + "] Check History Permission -> visible: " + bVisible);

        if (!bVisible)
            return;

        boolean bIsPermited = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                Log2.logWarning("PERMISSION", "[" + getClass().getName() + "] We've not been granted the READ_CONTACTS permission -> requestPermissions()");
                activity.currentFragment = this;
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 4);
                bIsPermited = false;
            }
        }

        // If getApp() returns null, the load is skipped even when permission is granted.
        if (bIsPermited && getApp() != null) {
            updateContent2(null);
        }
    }

    /**
     * Negative positions are dropped, so the row saved earlier for that filter stays in place.
     */
    private void setLastPosition(CallLogModel.FilterType filter, int nPos)
    {
        CLock.getInstance().myLock();
        try {
            TraceScope.logFormat(this, "setLastPosition - view=%s, position=%d", filter, nPos);
            if (nPos >= 0)
                m_lastPositions.put(filter, nPos);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Reads the tapped entry under the lock, then fills the argument bundle for
     * ContactDetailsFragment. Phone entries are identified by contact id and Voip entries by name,
     * each tagged with its type value. A null entry or any other type still opens the detail
     * fragment, with only ContactDetailType set.
     */
    private void onContactClicked(AdapterView<?> adapterView, View view, int position, long id)
    {
        CLock.getInstance().myLock();
        ContactEntry cntEntry;
        try {
            cntEntry = (ContactEntry) adapterView.getItemAtPosition(position);
        } finally {
            CLock.getInstance().myUnlock();
        }

        Bundle arg = new Bundle();
        if (cntEntry != null) {
            switch (cntEntry.getContactType()) {
                case Phone:
                    arg.putInt("ContactType", ContactEntry.ContactType.Phone.getValue());
                    arg.putString("ContactId", cntEntry.getContactId());
                    break;
                case Voip:
                    arg.putInt("ContactType", ContactEntry.ContactType.Voip.getValue());
                    arg.putString("ContactName", cntEntry.getName());
                    break;
            }
        }

        // Hides the placeholder because the detail pane is about to be filled.
        if (m_emptyDetailPaneText != null) {
            m_emptyDetailPaneText.setVisibility(View.GONE);
        }
        arg.putInt("ContactDetailType", ContactDetailType.Contact.getValue());
        // The listener is the activity stored in onAttach, and it is set to null again in
        // onDetach.
        m_onItemSelectedListener.onDisplayDetailFragment(arg, this, new ContactDetailsFragment(), null, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful result for this request code is handled, and the returned contact URI
        // is only logged.
        if (resultCode == Activity.RESULT_OK && requestCode == 1983212) {
            Uri contactData = data.getData();

            TraceScope.logFormat(this, "contactData = %s", contactData);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log2.logInfo("FRAGMENT", "[" + getClass().getName() + "] onResume()");

        // Re-renders on every resume, so changes made while the fragment was paused appear.
        updateContent2(null);

        TabButtonsController.getInstance().attach(this);
    }

    /**
     * Each handler below ends in a re-render or a filter change. They are subscribed before the
     * base class adds its own.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription bs)
    {
        Log2.logDebug("FRAGMENT", "[ContactsFragment] - registerBroadcastReceivers: Register receivers");

        bs.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                updateContent2(null);
            }
        });

        bs.subscribe("solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                Log2.logInfo("CONTACTS", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_CONTACTS_CHANGED -> call update()");

                CallLogModel.FilterType currentFilter = (CallLogModel.FilterType)intent.getSerializableExtra("SelectedFilterView");
                BaseActivity activity = getBaseActivity();
                // When the broadcast names a non-Voip filter on Android M or later with an
                // activity attached, READ_CONTACTS is checked again. A denial requests the
                // permission instead of rendering. A Voip filter or a missing extra renders
                // directly.
                if (currentFilter != null && currentFilter != CallLogModel.FilterType.Voip && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null)
                {
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                        Log2.logWarning("PERMISSION", "[" + getClass().getName() + "] We've not been granted the READ_CONTACTS permission -> requestPermissions()");
                        activity.currentFragment = ContactsFragment.this;
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 4);
                    }
                    else
                        updateContent2(null);
                }
                else
                    updateContent2(null);
            }
        });

        bs.subscribe("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                Log2.logInfo("CONTACTS", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_CONTACTS_CHANGED -> call update()");
                // When UpdateContacts is true, the search text (or an empty string when absent)
                // becomes the contact filter and the forced list is rendered. Otherwise null makes
                // renderContent fetch the regular contacts.
                boolean bLoadConadData = intent.getBooleanExtra("UpdateContacts", false);
                ContactEntry[] selectedContacts = null;
                if (bLoadConadData) {
                    String searchText = intent.getStringExtra("SearchText");

                    if (searchText != null)
                        getApp().contactsView.setContactFilter(searchText);
                    else
                        getApp().contactsView.setContactFilter("");

                    selectedContacts = getApp().contactsView.getForcedContacts2();
                }
                updateContent2(selectedContacts);
            }
        });

        bs.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                // Only a non-null filter name is passed to onFilterSelected.
                String value = intent.getStringExtra("solredor.MobileVoip.Value.SELECTED_FILTER");
                if (value != null) {
                    onFilterSelected(value);
                }
            }
        });

        super.registerBroadcastReceivers(bs);
    }

    /**
     * Renders the current contact view without forcing. A null array makes renderContent fall back
     * to getContacts2.
     */
    public void updateContent2(ContactEntry[] selectedContacts)
    {
        CLock.getInstance().myLock();
        try {
            renderContent(getApp().contactsView.getContactView(), selectedContacts, false);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Forces a render from getForcedContacts2, so any array a caller holds is not used.
     */
    public void reloadContent()
    {
        CLock.getInstance().myLock();
        try {
            renderContent(getApp().contactsView.getContactView(), null, true);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Casts without checking the adapter. renderContent calls this only after confirming the list
     * has an adapter.
     */
    private CallLogModel.FilterType getCurrentFilter()
    {
        return ((ContactsAdapter) m_lvAccount.getAdapter()).getFilterType();
    }

    /**
     * Maps display names to filter types, ignoring case; for example "phone" selects
     * FilterType.Phone. An unknown name changes nothing, but the toast is still shown with that
     * name appended on a new line.
     */
    public void onFilterSelected(String sSelectedFilter)
    {
        if (sSelectedFilter.equalsIgnoreCase("Favorites")) {
            getApp().contactsView.setContactView2(CallLogModel.FilterType.Favorites);
        } else if (sSelectedFilter.equalsIgnoreCase("Phone")) {
            getApp().contactsView.setContactView2(CallLogModel.FilterType.Phone);
        } else if (sSelectedFilter.equalsIgnoreCase("VOIP Users")) {
            getApp().contactsView.setContactView2(CallLogModel.FilterType.Voip);
        } else if (sSelectedFilter.equalsIgnoreCase("ALL Contacts")) {
            getApp().contactsView.setContactView2(CallLogModel.FilterType.All);
        }

        getApp().userAccountHandler.showMessage(getResources().getString(R.string.toast_contact_filter_set) + "\n" + sSelectedFilter, Toast.LENGTH_SHORT, 0);
    }

    /**
     * Picks the contacts, builds an adapter if any exist, saves the outgoing scroll row, applies
     * per-view visibility rules, then restores the row saved for the view now shown.
     */
    private void renderContent(CallLogModel.FilterType contentView, ContactEntry[] selectedContacts, boolean bForce)
    {
        ContactsAdapter  adapter          = null;
        boolean hasContacts               = false;

        Log2.logInfo("FRAGMENT", "[" + getClass().getName() + "] updateContent() -> contentView: " + contentView.toString() + ", contacts: " + selectedContacts + ", forced: " + bForce);

        // bForce overrides any passed array. Without it, only a null array falls back to
        // getContacts2.
        if (bForce)
            selectedContacts = getApp().contactsView.getForcedContacts2();
        else if (selectedContacts == null)
            selectedContacts = getApp().contactsView.getContacts2();

        // An empty array counts as no contacts: no adapter is built, and the list keeps its
        // previous adapter.
        if (selectedContacts != null  && selectedContacts.length > 0) {
            adapter = new ContactsAdapter(contentView, getApp(), R.layout.listview_row_contacts_item, Arrays.asList(selectedContacts), true);
            if (m_emptyContactList != null) {
                m_emptyContactList.setVisibility(View.GONE);
            }
        } else if (m_emptyContactList != null) { // EmptyList
            // Shows the empty-search text here only when the header holds search text, and this
            // relies on the header being a ContainerHeaderFragment. For All, Phone and Favorites,
            // the switch below shows the same text regardless.
            boolean needsSearchResult = ((ContainerHeaderFragment)m_headerFragment).hasSearchText();
            if (needsSearchResult) {
                String sNewText = getBaseResources().getString(R.string.empty_search_result);
                ((TextView) m_emptyContactList).setText(sNewText);
                m_emptyContactList.setVisibility(View.VISIBLE);
            }
        }

        // Saves the row of the adapter still attached, keyed by that adapter's own filter type,
        // before a new adapter replaces it. For example, leaving Phone at row 12 stores Phone=12.
        if (m_lvAccount != null && m_lvAccount.getAdapter() != null)
            setLastPosition(getCurrentFilter(), m_lvAccount.getFirstVisiblePosition());

        // Favorites, Phone and All share one branch. Voip first asks the account handler for
        // ViewVOIPContacts. Any other value changes no views here.
        switch (contentView) {
            case Favorites:
            case Phone:
            case All: // Contacts & VOIP contacts
                if (adapter != null) {
                    hasContacts = true;

                    m_lvAccount.setAdapter(adapter);
                    ((BaseAdapter) m_lvAccount.getAdapter()).notifyDataSetChanged();
                } else {
                    if (m_emptyContactList != null) {
                        String sNewText = getBaseResources().getString(R.string.empty_search_result);
                        ((TextView) m_emptyContactList).setText(sNewText);
                        m_emptyContactList.setVisibility(View.VISIBLE);
                    }
                }

                if (m_lvAccount != null) {
                    if (hasContacts) {
                        m_lvAccount.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE keeps the list's space in the layout, unlike the GONE used for
                        // the Voip error case.
                        m_lvAccount.setVisibility(View.INVISIBLE);
                    }
                }

                if (m_tvMultipleContactsErrorMessage != null)
                    m_tvMultipleContactsErrorMessage.setVisibility(View.GONE);

                break;

            case Voip: // VOIP contacts list
                // checkPermission fills this object, and its reason is appended to the error text
                // if the permission is denied.
                AppUserControlListener.AccountInfo aInfoResp = new AppUserControlListener.AccountInfo(); // Passed by reference
                Boolean bSuccess = getApp().userAccountHandler.checkPermission(AppUserControlListener.AccountAction.ViewVOIPContacts, aInfoResp);
                if (bSuccess) {
                    if (adapter != null) {
                        hasContacts = true;

                        m_lvAccount.setAdapter(adapter);
                        ((BaseAdapter) m_lvAccount.getAdapter()).notifyDataSetChanged();
                    } else {
                        if (m_emptyContactList != null) {
                            String sNewText = getBaseResources().getString(R.string.empty_search_result);
                            ((TextView) m_emptyContactList).setText(sNewText);
                            m_emptyContactList.setVisibility(View.VISIBLE);
                        }
                    }

                    if (m_lvAccount != null) {
                        if (hasContacts)
                            m_lvAccount.setVisibility(View.VISIBLE);
                        else
                            m_lvAccount.setVisibility(View.INVISIBLE);
                    }

                    if (m_tvMultipleContactsErrorMessage != null)
                        m_tvMultipleContactsErrorMessage.setVisibility(View.GONE);
                } else {
                    // When Voip viewing is denied, the list is removed from the layout and the
                    // error text shows the unavailable message plus the reason. Nothing changes if
                    // either view is missing.
                    if (m_lvAccount != null && m_tvMultipleContactsErrorMessage != null) {
                        m_lvAccount.setVisibility(View.GONE);
                        m_tvMultipleContactsErrorMessage.setVisibility(View.VISIBLE);
                        String errorMsg = getBaseResources().getString(R.string.MultipleContactsActivity_VoipContactUnavailable) + " " + aInfoResp.reason;
                        m_tvMultipleContactsErrorMessage.setText(errorMsg);
                    }
                }
                break;

            default:
                break;
        }

        // Restores the row saved for the filter now shown, but only when the list is visible and
        // has more rows than that index. For example, a saved row 40 with 30 contacts is skipped.
        if (m_lvAccount != null && m_lvAccount.getVisibility() == View.VISIBLE) {

            int nLastPosition = this.getLastPosition(contentView);
            if (nLastPosition != -1) {

                if (m_lvAccount.getAdapter() != null && m_lvAccount.getAdapter().getCount() > nLastPosition) {
                    m_lvAccount.setSelection(nLastPosition);
                }
            }
        }

        // Hides the header, list and empty text again, since the rendering above may have made
        // them visible.
        if (m_bMainPaneHidden) {
            hideMainPane();
        }
    }

    @Override
    public boolean onQueryTextChange(String query)
    {
        // Skips work only when both the new and the previous query are empty. Otherwise it sets
        // the filter, runs findContacts2, remembers the query and renders. Returning false leaves
        // the SearchView's default handling in place.
        if (query != null) {
            if ((!query.isEmpty() || !m_sSearchText.isEmpty())) {
                getApp().contactsView.setContactFilter(query);
                getApp().contactsView.findContacts2();

                m_sSearchText = query;
                updateContent2(null);
            }
        }

        return false;
    }

    /**
     * Same handling as onQueryTextChange, so submitting text that is already applied runs the
     * search again.
     */
    @Override
    public boolean onQueryTextSubmit(String query)
    {
        if (query != null) {
            if ((!query.isEmpty() || !m_sSearchText.isEmpty())) {
                getApp().contactsView.setContactFilter(query);
                getApp().contactsView.findContacts2();

                m_sSearchText = query;
                updateContent2(null);
            }
        }

        return false;
    }

    @Override
    public boolean onBackPressed()
    {
        boolean bProcessed = false;
        int nCount = getChildFragmentManager().getBackStackEntryCount();

        // With one entry left, popping it empties the detail pane, so the placeholder is shown
        // again first.
        if (m_emptyDetailPaneText != null && nCount == 1) {
            m_emptyDetailPaneText.setVisibility(View.VISIBLE);
        }

        // Returns true only when a pop ran without an exception. An empty back stack leaves the
        // press to the caller.
        if (nCount > 0) {
            try {
                getChildFragmentManager().popBackStack();
                bProcessed = true;
            } catch (Exception ex) {
                Log2.logWarning("CONTACTS", "onBackPressed() Failed -> error: " + ex.getMessage());
            }
        }

        return bProcessed;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Fails at attach time because onContactClicked relies on the activity being the detail
        // listener.
        if (!(context instanceof OnDisplayDetailFragmentListener)) {
            throw new ClassCastException(context.toString()
                                         + " must implement " + getClass().getName() + ".OnItemSelectedListener");
        }
        m_onItemSelectedListener = (OnDisplayDetailFragmentListener) context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Clears the activity reference once detached.
        m_onItemSelectedListener = null;
    }

    @Override
    public void hideMainPane()
    {
        // Hiding applies only in portrait. In other orientations nothing changes and the flag
        // keeps its value.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (getView() != null) {
                View headerPane = getView().findViewById(R.id.header_pane);
                if (headerPane != null) {
                    headerPane.setVisibility(View.GONE);
                }

                View listPane = getView().findViewById(R.id.ListViewMultipleContact);
                if (listPane != null) {
                    listPane.setVisibility(View.GONE);
                }

                if (m_emptyContactList != null) {
                    m_emptyContactList.setVisibility(View.GONE);
                }
                // The flag is set only when a view exists, so a call made before the view is
                // created is not remembered.
                m_bMainPaneHidden = true;
            }
        }
    }

    @Override
    public void showMainPane()
    {
        // Restores the header and the list but leaves the empty-list view as it is. The flag is
        // cleared only when a view exists.
        if (getView() != null) {
            View headerPane = getView().findViewById(R.id.header_pane);
            if (headerPane != null) {
                headerPane.setVisibility(View.VISIBLE);
            }

            View listPane = getView().findViewById(R.id.ListViewMultipleContact);
            if (listPane != null) {
                listPane.setVisibility(View.VISIBLE);
            }
            m_bMainPaneHidden = false;
        }
    }
}
