/*
 * Keeps the conversations field as shared state and fills a ListView from it through the inner
 * ConversationAdapter. loadConversations overwrites that field from getApp().messagesView on
 * refreshPage and onResume. An SMS_LOADED broadcast replaces it with getSmsThreads and rebuilds
 * the adapter at once. Every request to open a ComposeMessageFragment, whether from a row, the
 * new-message button, a landscape start with an empty detail pane or showFragmentDetail, goes
 * through m_onItemSelectedListener. onAttach requires the host context to supply that listener and
 * OnContainerItemChangedListener, and onDetach clears both. A long press on a row offers a
 * context-menu item that deletes the SMS for that conversation's number.
 */
package solredor.MobileVoip.ui.fragments.container;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import solredor.MobileVoip.account.SmsConversations;
import solredor.MobileVoip.account.SmsModels;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.details.ComposeMessageFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.trace.Log2;
import solredor.VoipJumper.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;

/**
 * Message tab: a list of SMS conversations. Tapping a row or the new-message button opens a
 * ComposeMessageFragment through the host's OnDisplayDetailFragmentListener.
 */
public class MessagesFragment extends BaseFragment
{
    /**
     * A null list is allowed: getCount then returns 0 and getConversation returns null. getItem is
     * routed to getConversation, so ListView.getItemAtPosition yields an SmsConversation and the
     * casts in the click and context-menu handlers work.
     */
    public class ConversationAdapter extends ArrayAdapter
    {
        private List<SmsConversations.SmsConversation> conversationList;
        private int layoutResId;
        /**
         * These are reassigned on every getView call, so they hold the views of whichever row was
         * bound most recently.
         */
        private TextView contactView;
        private TextView previewView;
        private TextView dateView;

        public Object getItem(int count)
        {
            return getConversation(count);
        }

        public ConversationAdapter(Context context, int textViewResourceId, List<SmsConversations.SmsConversation> list)
        {
            super(context, textViewResourceId, list);

            layoutResId = textViewResourceId;
            conversationList = list;
        }

        public int getCount()
        {
            if (conversationList == null)
            {
                return 0;
            } else
            {
                return conversationList.size();
            }
        }

        public SmsConversations.SmsConversation getConversation(int position)
        {
            if (conversationList == null) {
                return null;
            }

            // Follows List.get, so a position outside 0..size-1 throws instead of returning null.
            return conversationList.get(position);
        }

        public View getView(final int position, View view, ViewGroup viewGroup)
        {
            if (view == null)
            {
                // A recycled row view is reused as is. Inflation happens only when the ListView
                // supplies none, with attachToRoot false as the ListView adds the row itself.
                view = getLayoutInflater(null).inflate(layoutResId, viewGroup, false);
            }

            SmsConversations.SmsConversation conversation = getConversation(position);
            // A null conversation leaves the row as inflated or recycled, without touching its
            // text.
            if (conversation != null)
            {
                contactView = (TextView) view.findViewById(R.id.history_sms_row_textview_contact);
                previewView = (TextView) view.findViewById(R.id.history_sms_row_textview_preview);
                dateView = (TextView) view.findViewById(R.id.history_sms_row_textview_date);

                SmsModels.SmsMessage message = conversation.getMessage();
                contactView.setText(conversation.getContactName());
                // Uses the MEDIUM date style with a fixed US locale, so the date reads the same
                // whatever the device language.
                dateView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(message.date));
                previewView.setText(message.preview);
            }
            return view;
        }
    }

    private ListView historyList;
    private Button newMessageButton;
    private View emptyView;

    private ArrayList<SmsConversations.SmsConversation> conversations = null;

    public MessagesFragment()
    {
        super();

        m_eTabFragmentType = TabFragmentType.Message;
        m_eBodyFragmentType = BodyFragmentType.Message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log2.logInfo("VIEW", "Creating Messages Fragment");

        /* Inflate the layout for this fragment */
        View view = inflater.inflate(getLayoutIds(), container, false);

        emptyView = view.findViewById(R.id.empty_conversation_list);

        historyList = (ListView) view.findViewById(R.id.ListViewHistory);


        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                // refreshPage can replace conversations without refilling the adapter, so the
                // conversation is taken from the adapter that shows the tapped row.
                final SmsConversations.SmsConversation conversation = (SmsConversations.SmsConversation) arg0.getItemAtPosition(position);
                if (conversation != null)
                {

                    Bundle bundle = new Bundle();
                    // The compose screen receives "new" set to true, plus the conversation's
                    // number and contact name, which preselect the recipient.
                    bundle.putBoolean("new", true);
                    bundle.putString("number", conversation.getMessage().number.getNumber());
                    bundle.putString("name", conversation.getContactName());
                    m_onItemSelectedListener.onDisplayDetailFragment(bundle, MessagesFragment.this, new ComposeMessageFragment(), ContainerFragment.class, true);
                }
            }
        });

        historyList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The cast assumes a ListView context-menu info, whose position indexes the same
                // adapter as getItemAtPosition.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)contextMenuInfo;
                final SmsConversations.SmsConversation conversation = (SmsConversations.SmsConversation) historyList.getItemAtPosition(info.position);
                if (conversation == null)
                {
                    return;
                }

                final MenuItem item = contextMenu.add(0, 1, 1, R.string.context_menu_remove_conversation);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Deletes by the conversation's phone number through messagesView. The
                        // list here is not refilled, so the row stays until the adapter is
                        // rebuilt, for example on the next SMS_LOADED broadcast or onResume.
                        getApp().messagesView.deleteSms2(conversation.getMessage().number);
                        return true;
                    }
                });
            }
        });

        newMessageButton = (Button) view.findViewById(R.id.imageButtonNewMessage);

        newMessageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // Only "new" is passed, with no number or name, so the compose screen starts
                // without a recipient.
                bundle.putBoolean("new", true);
                m_onItemSelectedListener.onDisplayDetailFragment(bundle, MessagesFragment.this, new ComposeMessageFragment(), ContainerFragment.class, true);

                // Track the event.
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Messages),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_NewMessage),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);

            }
        });

        // In landscape, a compose screen is opened as soon as the view is created if the parent's
        // detail pane is empty, so that pane is not left blank. This needs a parent fragment with
        // a child pane of id detail_pane.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if (getParentFragment().getChildFragmentManager().findFragmentById(R.id.detail_pane) == null)
            {
                Bundle bundle = new Bundle();
                bundle.putBoolean("new", true);
                m_onItemSelectedListener.onDisplayDetailFragment(bundle, this, new ComposeMessageFragment(), ContainerFragment.class, true);
            }
        }
        return view;
    }

    /**
     * Reuses the arguments bundle of the given fragment for a new ComposeMessageFragment, so f
     * itself is not shown, only its arguments.
     */
    public void showFragmentDetail(Fragment f)
    {
        Bundle bundle = f.getArguments();
        m_onItemSelectedListener.onDisplayDetailFragment(bundle, this, new ComposeMessageFragment(), ContainerFragment.class, true);
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription receiverSet) {
        // A null thread list leaves both the field and the current adapter unchanged.
        receiverSet.subscribe("solredor.MobileVoip.BroadCastId.SMS_LOADED", new IntentDispatcher.IntentHandler() {

            public void receive(Intent intent) {
                getBaseActivity();
                conversations = getApp().messagesView.getSmsThreads();
                if (conversations != null) {
                    fillConversationList(conversations);
                }
            }
        });
    }

    public void refreshPage(boolean flag)
    {
        Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() +
                        "] refreshPage() -> Check Messages Permission -> visible: " + flag);

        if (!flag)
        {
            return ;
        }

        // Only reloads the field. The adapter is rebuilt in onResume or on SMS_LOADED, not here.
        loadConversations(true);

        super.refreshPage(flag);
    }

    public void onResume()
    {
        super.onResume();
        // When another tab is current, loading is skipped, but the container is still notified
        // with index 0, as it is at the end of the normal path.
        if (getBaseActivity().getCurrentTabType() != TabFragmentType.Message) {
            Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] onResume() -> Refresh Message -> Update NOT nescessary!! (1)");
            m_onContainerItemChangedListener.onContainerItemChanged(0, (BaseFragment) getParentFragment());
            return;
        }

        Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] onResume() -> getSmsConversations()");

        // The field is filled again here, then the adapter is rebuilt. With no data (null), only
        // the empty view is shown and the previous adapter stays.
        loadConversations(false);
        if (conversations != null) {
            fillConversationList(conversations);
        } else if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
        m_onContainerItemChangedListener.onContainerItemChanged(0, (BaseFragment) getParentFragment());
    }

    /**
     * If getApp() returns null, the field keeps its previous value. Otherwise it is replaced,
     * possibly with null.
     */
    private void loadConversations(boolean missing)
    {
        if (getApp() != null)
        {
            Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] refreshPage() -> call getSmsConversations()");

            conversations = getApp().messagesView.getSmsConversations2();
        }
    }

    private void fillConversationList(ArrayList<SmsConversations.SmsConversation> smsElementList)
    {
        Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] fillView() -> Refresh List -> smsElementList: " +
                (smsElementList != null ? smsElementList.size() : 0));

        // A new adapter wraps the given list for each call. Null or size 0 shows the empty view;
        // one or more conversations hide it.
        ConversationAdapter conversationAdapter = new ConversationAdapter(getActivity(), R.layout.listview_row_history_messages, smsElementList);
        historyList.setAdapter(conversationAdapter);
        if ((smsElementList != null ? smsElementList.size() : 0) > 0)
        {
            if (emptyView != null)
            {
                emptyView.setVisibility(View.GONE);
            }
        }
        else
        {
            if (emptyView != null)
            {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only in portrait does back pop one entry from the child back stack, returning true so the
     * caller does not handle back itself. In landscape, with an empty stack, or if popping throws
     * (the error is logged), it returns false.
     */
    public boolean onBackPressed()
    {
        int iOrientationMode = getResources().getConfiguration().orientation;

        Boolean bResult = false;
        if (iOrientationMode == Configuration.ORIENTATION_PORTRAIT)
        {
            try
            {
                if (getChildFragmentManager().getBackStackEntryCount() > 0)
                {
                    getChildFragmentManager().popBackStack();
                    bResult = true;
                }
            }
            catch (Exception ex)
            {
                Log2.logDebug("MESSAGE", "onBackPressed() Failed -> error: " + ex.getMessage());
            }
        }
        return bResult;
    }

    @Override
    public void onAttach(android.content.Context context)
    {
        super.onAttach(context);
        // Both listener interfaces must be implemented by the host context. A missing first one
        // throws before either field is set, and a missing second one throws after
        // m_onItemSelectedListener is already assigned.
        if (!(context instanceof OnDisplayDetailFragmentListener))
        {
            throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnItemSelectedListener");
        } else
        {
            m_onItemSelectedListener = (OnDisplayDetailFragmentListener) context;

            if (!(context instanceof OnContainerItemChangedListener))
            {
                throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnContainerItemChangedListener");
            }
            m_onContainerItemChangedListener = (OnContainerItemChangedListener) context;
            return;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so the detached fragment drops its references to the host. Any handler that
        // fires after detach would find these null.
        m_onItemSelectedListener = null;
        m_onContainerItemChangedListener = null;
    }


    public void hideMainPane()
    {
        // The main pane is hidden only in portrait, where list and detail share the screen.
        // showMainPane below restores it in any orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (getView() != null)
            {
                View pane = getView().findViewById(R.id.main_pane);
                if (pane != null)
                {
                    pane.setVisibility(View.GONE);
                }
            }
        }
    }

    public void showMainPane()
    {
        if (getView() != null)
        {
            // Does nothing before the view exists or when the layout has no main_pane.
            View pane = getView().findViewById(R.id.main_pane);
            if (pane != null)
            {
                pane.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Static so the layout can be resolved without an instance. onCreateView inflates from it.
     */
    public static int getLayoutIds()
    {
        return R.layout.fragment_messages;
    }
}
