/*
 * Shows the phone's call log as a list, opens a contact detail fragment for a tapped row, and
 * offers removal of an entry through a context menu. Entries live in callEntries.
 * checkHistoryPermission and the call-log-changed broadcast handler fill it from
 * getApp().contactsView.getHistorySequenceCalls(), and showHistory draws it from there and from
 * onResume. Whenever the page is visible, and on every broadcast, the code checks both call-log
 * permissions and on API 23+ requests any that are missing. The hosting context must implement
 * OnDisplayDetailFragmentListener, which onAttach enforces. Back presses pop the child back stack
 * and bring back the empty-detail placeholder once the last detail is gone.
 */
package solredor.MobileVoip.ui.fragments.container;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import solredor.MobileVoip.account.CallLogModel;
import solredor.MobileVoip.adapters.CallHistoryAdapter;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.TabButtonsController;
import solredor.VoipJumper.R;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;

public class CallHistoryFragment extends BaseFragment
{
    private ListView historyListView;
    /**
     * Stays null until the first fetch. The adapter is built on this same list, so list-view
     * positions index directly into it.
     */
    private ArrayList<CallLogModel.CallLogEntry> callEntries;
    private View emptyHistoryView;
    /**
     * This view may not exist in the inflated layout, so every use of it is null-checked.
     */
    private View emptyDetailPane;

    public CallHistoryFragment()
    {
        // These values mark this fragment as the History body of the Call tab.
        m_eTabFragmentType = TabFragmentType.Call;
        m_eBodyFragmentType = BodyFragmentType.History;
        callEntries = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log2.logInfo("VIEW", "Creating Calls Fragment");

        final View rootView = inflater.inflate(getLayoutIds(), container, false);

        emptyHistoryView = rootView.findViewById(R.id.empty_history_list);

        historyListView = (ListView) rootView.findViewById(R.id.ListViewHistory);
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Ignores taps that arrive before any data has loaded or that point past the
                // current list; for example, position 5 with 3 entries does nothing.
                if (callEntries != null && callEntries.size() > position) {
                    CallLogModel.CallLogEntry calledItem = callEntries.get(position);
                    Bundle args = new Bundle();
                    args.putString("ContactName", calledItem.contactName);
                    args.putString("ContactNumber", calledItem.contactNumber);
                    // The same History value is stored under both "ContactDetailType" and
                    // "Contact".
                    args.putInt("ContactDetailType", ContactDetailType.History.getValue());
                    args.putInt("Contact", ContactDetailType.History.getValue());

                    // The placeholder is hidden before the detail fragment is shown, so the two
                    // never appear together.
                    if (emptyDetailPane != null)
                        emptyDetailPane.setVisibility(View.GONE);

                    // The listener is set in onAttach and cleared in onDetach, so this relies on
                    // the fragment being attached when the tap arrives.
                    m_onItemSelectedListener.onDisplayDetailFragment(args, CallHistoryFragment.this, new ContactDetailsFragment(), null, true);
                }
            }
        });

        historyListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {

                // The cast assumes the menu belongs to a ListView row, which supplies an
                // AdapterContextMenuInfo carrying the row position.
                android.widget.AdapterView.AdapterContextMenuInfo ainfo = (android.widget.AdapterView.AdapterContextMenuInfo) menuInfo;

                if (callEntries != null && callEntries.size() > ainfo.position) {
                    final CallLogModel.CallLogEntry entry = callEntries.get(ainfo.position);
                    menu.add(Menu.NONE, 1, 1, R.string.context_menu_remove_call_history).
                            setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // remove details first
                                    removeDetailsFor(entry.contactNumber);
                                    // Runs after removeDetailsFor, so any detail fragment open for
                                    // this number has already been popped. The entry's number,
                                    // start date and end date are passed along.
                                    getApp().contactsView.queryCallLog(entry.contactNumber, entry.startDate, entry.endDate);
                                    return true;
                                }
                    });
                }
            }});



        emptyDetailPane = rootView.findViewById(R.id.empty_detail_pane_text);
        if (emptyDetailPane != null)
        {
            // The placeholder is shown only when detail_pane holds no fragment; if one is already
            // there, for example after the view is recreated, the placeholder stays as laid out.
            if (getChildFragmentManager().findFragmentById(R.id.detail_pane) == null) // if no detail pane
            {
                Drawable emptyListImage = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_contact_acount_white_96dp);
                emptyListImage.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);
                emptyDetailPane.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    /**
     * Walks the child fragments and pops the back stack once for each ContactDetailsFragment whose
     * "ContactNumber" argument equals the given number. A missing argument compares as "", and a
     * null number throws inside the outer try, where it is caught and logged.
     */
    private void removeDetailsFor(String remoteStackId)
    {
        try
        {
            FragmentManager sfm = getChildFragmentManager();
            if (sfm == null)
                return;

            List<Fragment> detailsFragmentsList = sfm.getFragments();
            if (detailsFragmentsList == null)
                return;

            FragmentTransaction ft = sfm.beginTransaction();
            for (Fragment f : detailsFragmentsList)
            {
                if (f instanceof ContactDetailsFragment)
                {
                    Bundle args = f.getArguments();
                    if (args != null)
                    {
                        String detailId = args.getString("ContactNumber", "");
                        if (remoteStackId.compareTo(detailId) == 0)
                        {
                            try
                            {
                                // Each match pops one entry. A failure is logged and the loop
                                // moves on to the next fragment.
                                sfm.popBackStack();

                            }
                            catch (Exception ex)
                            {
                                Log2.logDebug("VERIFY", "Error: " + ex.getMessage());
                            }
                        }
                    }
                }
            }
            ft.commit();
        }
        catch (Throwable ee)
        {
            Log2.logDebug("HISTORY", ee.toString());
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subs)
    {
        super.registerBroadcastReceivers(subs);

        // On every call-log change broadcast, the handler checks permissions again and then
        // reloads the list.
        subs.subscribe("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", new IntentDispatcher.IntentHandler() {

            @Override
            public void receive(Intent intent) {
                Log2.logInfo("CALLLOG", "Call Log Changed");

                BaseActivity activity = getBaseActivity();
                if (activity != null) {
                    // Check if we've been granted the READ_CALL_LOG permission
                    if ((ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) ||
                        (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED)
                        )
                    {
                        Log2.logDebug("PERMISSION", "[" + getClass().getName() + "] receive() <BROADCASTID_CALL_LOG_CHANGED> -> We've not been granted the READ_CALL_LOG permission  -> requestPermissions()");
                        // Runtime permission requests exist only from API 23; below that the
                        // request is skipped.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            // Remember which fragment requested the permissions
                            activity.currentFragment = CallHistoryFragment.this;

                            // The result goes to the activity's permission callback, and
                            // currentFragment tells it which fragment asked.
                            ActivityCompat.requestPermissions( activity,
                                                                new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG },
                                                                9);
                        }
                    }
                }

                Log2.logTrace("CALLHISTORY", "[" + getClass().getName() + "] receive() <BROADCASTID_CALL_LOG_CHANGED> Call GetHistorySequenceCalls()");

                // The fetch runs even if permissions are still missing, because the request is
                // asynchronous. A null result leaves the shown list untouched.
                callEntries = getApp().contactsView.getHistorySequenceCalls();

                if (callEntries != null)
                    showHistory(callEntries);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle bundle) {

        getApp().contactsView.initCallLogState(false);

        // Activity creation counts as visible, so the permission check and fetch run here.
        checkHistoryPermission(true);

        super.onActivityCreated(bundle);
    }

    @Override
    public void refreshPage(boolean set){
        // With set false, checkHistoryPermission returns early, so a hidden page neither prompts
        // nor refetches.
        checkHistoryPermission(set);
        super.refreshPage(set);
    }

    /**
     * Returns before both the permission check and the fetch when not visible. Otherwise it
     * fetches whatever the permission outcome, so callEntries may be replaced with null.
     */
    private void checkHistoryPermission(boolean visible){

        BaseActivity activity = getBaseActivity();

        Log2.logInfo("FRAGMENT", "[" + getClass().getName() + "] Check History Permission -> visible: " + visible);

        if (!visible)
            return;

        if (activity != null) {
            // Check if we've been granted the READ_CALL_LOG permission
            if ((ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) ||
                (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED)
                )
            {
                Log2.logDebug("PERMISSION", "[" + getClass().getName() + "] checkPermission() -> We've not been granted the READ_CALL_LOG permission -> requestPermissions()");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // Remember which fragment requested the permissions
                    activity.currentFragment = this;

                    ActivityCompat.requestPermissions( activity,
                                                        new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG },
                                                        9);
                }
            }
        }

        // Guards the fetch against getApp() returning null.
        if (getApp() != null)
        {
            callEntries = getApp().contactsView.getHistorySequenceCalls();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // If nothing has been fetched yet, the list is left as it is and the empty-history view is
        // shown.
        if (callEntries != null) {
            showHistory(callEntries);
        } else {
            if (emptyHistoryView != null)
                emptyHistoryView.setVisibility(View.VISIBLE);
        }

        // Runs on every resume so the tab buttons are attached to the fragment that is now in
        // front.
        TabButtonsController.getInstance().attach(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Builds a new adapter on every call. Both the adapter and the size check read the field;
     * every caller passes that same field.
     */
    private void showHistory(ArrayList<CallLogModel.CallLogEntry> callEntries) {
        if (callEntries != null) {
            CallHistoryAdapter callLogAdapter = new CallHistoryAdapter(getApp(), R.layout.listview_row_history_calls, this.callEntries, this);
            historyListView.setAdapter(callLogAdapter);
            callLogAdapter.notifyDataSetChanged();
        } else {
            historyListView.setAdapter(null);
        }

        // The empty-history view is shown for an empty list and hidden as soon as there is at
        // least one entry.
        if (this.callEntries.size() > 0) {
            if (emptyHistoryView != null)
                emptyHistoryView.setVisibility(View.GONE);
        }
        else {
            if (emptyHistoryView != null)
                emptyHistoryView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The count is read before popping. A count of 1 means this pop removes the last detail, so
     * the placeholder comes back; with 2 it stays hidden. Returns false when there is nothing to
     * pop.
     */
    @Override
    public boolean onBackPressed() {
        Boolean handled = false;
        int stackEntries = getChildFragmentManager().getBackStackEntryCount();

        if (emptyDetailPane != null) {
            if (stackEntries == 1) // there is no details page...
                emptyDetailPane.setVisibility(View.VISIBLE);
        }

        if (stackEntries > 0) {
            try {
                getChildFragmentManager().popBackStack();
                handled = true;
            } catch (Exception e) {
                Log2.logDebug("HISTORY", "onBackPressed() Failed -> error: " + e.getMessage());
            }
        }

        return handled;
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // make sure that the hosting activity has implemented the callback interface,
        // so we can safely cast our m_onItemSelectedListener to that type
        // If the container activity has not implemented the interface, we throw an exception
        if (!(context instanceof OnDisplayDetailFragmentListener)) {
            throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnItemSelectedListener");
        }

        m_onItemSelectedListener = (OnDisplayDetailFragmentListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding the activity after detach.
        m_onItemSelectedListener = null;
    }

    /**
     * Static so it can be read without an instance; onCreateView inflates this layout.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_call_history;
    }

    @Override
    public void hideMainPane() {
        // The list is hidden only in portrait, while showMainPane makes it visible again in any
        // orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (getView() != null) {
                View view = getView().findViewById(R.id.ListViewHistory);
                if (view != null)
                    view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showMainPane() {
        if (getView() != null) {
            View view = getView().findViewById(R.id.ListViewHistory);
            if (view != null)
                view.setVisibility(View.VISIBLE);
        }
    }
}
