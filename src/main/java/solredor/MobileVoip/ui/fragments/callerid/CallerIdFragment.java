/*
 * Shows the account's phone numbers as a radio list for choosing the outgoing caller ID, and lets
 * the user select, verify, add or remove numbers. reloadPhoneList rebuilds the rows in phoneInfos
 * and the selection in selectedInfo from userAccountHandler, and CallerIdAdapter draws those same
 * rows. Taps either call selectPhone or open VerificationWizardFragment as a child detail
 * fragment. Removals and failed verifications go through savePhoneNumbers, which writes the list
 * back to the account before it is reloaded. Verification broadcasts close the wizard and, through
 * pendingPhoneNumber, select a newly verified number; most shared state is changed while the CLock
 * lock is held.
 */
package solredor.MobileVoip.ui.fragments.callerid;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.UserAccount.PhoneInfo;
import GarleLin.UserAccount.UserAccount.PhoneNumberInfo;
import GarleLin.UserAccount.UserAccount.PhoneNumberType;
import GarleLin.UserAccount.UserAccount.PhoneVerifyInfo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import solredor.MobileVoip.account.AppUserControlListener.VerifyHandler.VerifyResult;
import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipJumper.R;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;

/**
 * The host activity must implement both BaseFragment listener interfaces (checked in onAttach),
 * because list taps open detail fragments and every reload reports the phone info to the host.
 */
public class CallerIdFragment extends BaseFragment
{

    private ListView phoneListView;
    /**
     * Row order after each reload is the VOIPIn number if the account has one, then the account's
     * numbers, then noCallerIdInfo, then addCallerIdInfo unless the application type is Callmi;
     * list positions index into this list directly.
     */
    private ArrayList<PhoneVerifyInfo> phoneInfos = new ArrayList<PhoneVerifyInfo>(6);
    /**
     * Row whose number equals the account's caller ID text; null means the "no caller ID" row
     * shows as checked. reloadPhoneList recomputes it every time.
     */
    private PhoneVerifyInfo selectedInfo;

    /**
     * Number waiting to be selected once the account reports it verified; it starts null and is
     * set to "" after use, so neither value matches a real number in onPhoneVerificationUpdate.
     */
    private String pendingPhoneNumber;

    /**
     * The two placeholder rows are told apart from real numbers only by reference (==), never by
     * content, so these single static instances must be the ones added to the list. They carry
     * no phoneInfo, which is how savePhoneNumbers and findPhoneInfo skip them.
     */
    private static final PhoneVerifyInfo noCallerIdInfo = new PhoneVerifyInfo(null, false);
    private static final PhoneVerifyInfo addCallerIdInfo = new PhoneVerifyInfo(null, false);

    public CallerIdFragment()
    {

    }

    /**
     * Layout inflated by onCreateView for the whole fragment.
     */
    public static int getLayoutIds()
    {
        return R.layout.fragment_callerid;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(getLayoutIds(), container, false);

        if (savedInstanceState == null)
        {
            Bundle args = getArguments();
        }

        // Sets the click and context-menu handlers on the list, then fills it through
        // reloadPhoneList.
        phoneListView = (ListView) view.findViewById(R.id.pnListViewPhoneList);

        // A tap on the add row opens the wizard in add mode, a tap on a verified row or the "no
        // caller ID" row changes the selection, and a tap on an unverified number opens the wizard
        // to verify it.
        phoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // The adapter is built over phoneInfos, so the clicked position is also the index
                // into this list.
                PhoneVerifyInfo phoneInfo = phoneInfos.get(position);

                if (phoneInfo.verified || phoneInfo == addCallerIdInfo || phoneInfo == noCallerIdInfo)
                {
                    if (phoneInfo == addCallerIdInfo)
                    {
                        // The count includes both placeholder rows. So 7 rows means five real
                        // numbers, VOIPIn included; for example VOIPIn plus four numbers plus two
                        // placeholders is 7, which shows the limit message instead of opening the
                        // wizard.
                        if (parent.getCount() >= 7)
                        {
                            getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.PhoneNumbersActivity_MaxCalleridReached), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                        }
                        else
                        {
                            Bundle args = new Bundle();
                            // These string keys are the same ones the verification-done handler
                            // below reads back from its broadcast.
                            args.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.addCallerId.getValue());
                            // Counts one click for the add-caller-ID analytics event.
                            mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdAdd), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), Long.valueOf(1L));
                            VerificationWizardFragment detail = new VerificationWizardFragment();
                            m_onItemSelectedListener.onDisplayDetailFragment(args, CallerIdFragment.this, detail, null, true);
                        }
                    }
                    else
                    {
                        selectPhone(phoneInfo);
                    }
                }
                else
                {
                    // Only real, unverified numbers reach here, because both placeholders were
                    // handled above, so phoneInfo.phoneInfo is not null.
                    Bundle args = new Bundle();
                    args.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.verificationSelectMethod.getValue());
                    args.putString("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", phoneInfo.phoneInfo.phoneNr);
                    // The type is passed as its id; the done handler turns it back with
                    // PhoneNumberType.parse so findPhoneInfo can match the number and type.
                    args.putInt("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", phoneInfo.phoneInfo.phoneNrType.getId());
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdVerify), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), Long.valueOf(1L));
                    VerificationWizardFragment detail = new VerificationWizardFragment();
                    m_onItemSelectedListener.onDisplayDetailFragment(args, CallerIdFragment.this, detail, null, true);
                }
            }
        });

        // The long-press menu offers Remove only for real rows that are not the VOIPIn number. The
        // row comes from the view tag set in CallerIdAdapter.getView.
        phoneListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {

                // Show remove option
                AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // getView tags each row view with its PhoneVerifyInfo, so this is the exact row
                // object; placeholders are then recognised by reference.
                final PhoneVerifyInfo selected = (PhoneVerifyInfo) contextMenuInfo.targetView.getTag();
                if (selected != noCallerIdInfo && selected != addCallerIdInfo && selected != null)
                {

                    // Cannot remove VoIPIn phone numbers!
                    if (selected.phoneInfo.phoneNrType != PhoneNumberType.VOIPIn)
                    {
                        // Add the menu items
                        menu.add(0, 1, 1, R.string.context_menu_remove).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                // The lock is held across remove, save and reload.
                                // savePhoneNumbers and reloadPhoneList lock again while it is held
                                // here.
                                CLock.getInstance().myLock();
                                try
                                {
                                    // Clears the selection first so that the removed row is no
                                    // longer selected.
                                    if (selected == selectedInfo)
                                    {
                                        selectedInfo = null;
                                    }

                                    phoneInfos.remove(selected);
                                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdRemove), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), Long.valueOf(1L));
                                    Log2.logInfo("PHONENUMBER", "[CallerIDFragment::setOnMenuItemClickListener] call -> savePhoneNumbers");
                                    // Saving must come before reloading, because reloadPhoneList
                                    // rebuilds phoneInfos from the account; without the save, the
                                    // removed number would come back.
                                    savePhoneNumbers();
                                    reloadPhoneList();
                                }
                                finally
                                {
                                    CLock.getInstance().myUnlock();
                                }
                                return true;
                            }
                        });
                    }
                }
            }
        });

        reloadPhoneList();

        return view;
    }

    /**
     * Writes every real number in phoneInfos back to the account, leaving out placeholders and the
     * VOIPIn number. It clears the caller ID if it no longer matches any row. Example: caller ID
     * "123" with rows "456" and "789" gives bUseMappedNumber false, so setCallerId("") runs.
     */
    private void savePhoneNumbers()
    {
        CLock.getInstance().myLock();
        try
        {
            Log2.logInfo("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers] call -> getApp().mUserControl.GetCallerId()");
            // The caller ID is read before the list is stored, so the match check compares against
            // the value in use before this save.
            String callerid = getApp().userAccountHandler.getCallerIdText();
            Log2.logInfo("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers] call -> use callerid: " + callerid);

            boolean bUseMappedNumber = false;
            ArrayList<PhoneInfo> saveList = new ArrayList<PhoneInfo>();
            for (PhoneVerifyInfo phoneinfo : phoneInfos)
            {
                if (phoneinfo.phoneInfo == null)
                {
                    continue;
                }
                // Matching ignores case, and it runs before the VOIPIn skip, so a caller ID equal
                // to the VOIPIn number still counts as present and is kept.
                if (callerid != null && callerid.compareToIgnoreCase(phoneinfo.phoneInfo.phoneNr) == 0)
                {
                    bUseMappedNumber = true;
                }
                // The VOIPIn number is not stored in this list; reloadPhoneList rebuilds its row
                // from VoipInNr.
                if (phoneinfo.phoneInfo.phoneNrType == PhoneNumberType.VOIPIn)
                {
                    continue;
                }
                saveList.add(phoneinfo.phoneInfo);
            }

            PhoneInfo[] tmparray = new PhoneInfo[saveList.size()];

            saveList.toArray(tmparray);

            // Guards the log's index into the array; an empty array is still passed on below, so
            // removing the last number stores an empty list.
            if (tmparray.length > 0)
            {
                Log2.logInfo("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers] call -> getApp().mUserControl.SetPhoneNumbers(), number[0]: " + tmparray[0].phoneNr);
            }
            getApp().userAccountHandler.setPhoneNumbers(tmparray, false);

            // An empty caller ID already means none, so it is reset only when it is non-empty and
            // matched no row.
            if (callerid != null && callerid.compareTo("") != 0 && !bUseMappedNumber)
            {
                getApp().userAccountHandler.setCallerId("", false);
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The "no caller ID" row clears the account's caller ID. A verified row makes its number the
     * caller ID. An unverified row changes nothing but still reloads.
     */
    private void selectPhone(PhoneVerifyInfo phoneInfo)
    {

        CLock.getInstance().myLock();
        try
        {
            if (phoneInfo == noCallerIdInfo)
            {
                selectedInfo = null;
                getApp().userAccountHandler.setCallerId("", true);
            }
            else
            {
                if (phoneInfo.verified)
                {
                    selectedInfo = phoneInfo;
                    getApp().userAccountHandler.setCallerId(phoneInfo.phoneInfo.phoneNr, false);
                }
            }

            // reloadPhoneList resets selectedInfo and recomputes it from the account's caller ID
            // text, so the checked radio follows what the account reports after setCallerId.
            reloadPhoneList();
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void registerBroadcastReceivers(final BroadcastSubscription subscription)
    {
        // Keeps the base class subscriptions and adds the two handlers for verification events.
        super.registerBroadcastReceivers(subscription);

        //region Phone Update
        subscription.subscribe("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                onPhoneVerificationUpdate();
            }
        });

        // Handles the end of a verification. On failure it can drop the number, it closes the
        // wizard when told to, and after success it arranges for the number to be selected.
        subscription.subscribe("MobibleVoipApplication_Broadcast_Verification_Done", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                int nrNormalNumbers = 0;
                CallerIdAdapter adapter = (CallerIdAdapter) phoneListView.getAdapter();
                // Check if we at 5 regular phonenumbers
                for (int i = 0; i < adapter.getCount(); i++)
                {
                    PhoneVerifyInfo phoneVerifyInfo = adapter.getItem(i);
                    if (phoneVerifyInfo.phoneInfo == null)
                    {
                        continue;
                    }
                    nrNormalNumbers++;

                    if (nrNormalNumbers >= 5)
                    {
                        break;
                    }
                }

                // Defaults used when an extra is missing: type -1, success false, cleanBackStack
                // false, remove true, and result rcUnknown.
                final String phoneNumber = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
                final PhoneNumberType phoneNumberType = PhoneNumberType.parse(intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1));
                final boolean success = intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
                final boolean cleanBackStack = intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", false);
                final boolean remove = intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", true);
                final VerifyResult result = VerifyResult.fromCode(intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", VerifyResult.rcUnknown.getCode()));

                // A failed verification of a known number drops that number, matched strictly by
                // number and type, and saves the shortened list.
                if (!success && phoneNumber != null)
                {
                    // Starts true so that with remove false the list is still saved and reloaded
                    // unchanged. Example: remove=false leaves removed true, so savePhoneNumbers
                    // and reloadPhoneList run.
                    boolean removed = true;
                    if (remove)
                    {
                        // With strict true the type must match as well, so the same number stored
                        // under another type is left alone.
                        PhoneVerifyInfo phoneVerifyInfo = findPhoneInfo(phoneNumber, phoneNumberType, true);
                        if (phoneVerifyInfo != null)
                        {
                            // removed is false if the row is no longer in the list, and then only
                            // an error is logged.
                            removed = phoneInfos.remove(phoneVerifyInfo);
                        }
                        else
                        {
                            removed = false;
                        }
                    }

                    if (removed)
                    {
                        Log2.logInfo("PHONENUMBER", "[CallerIDFragment::receive] Event: BROADCAST_VERIFICATION_DONE , call -> savePhoneNumbers");
                        savePhoneNumbers();
                        reloadPhoneList();
                    }
                    else
                    {
                        Log2.logError("FRAGMENT", "[" + this.getClass().getName() + "] number: " + phoneNumber + " not removed!");
                    }
                }

                // On success, or when the sender asks for it, the whole child back stack is popped
                // so the wizard closes.
                if (success || cleanBackStack)
                {
                    popChildFragments();
                }

                // Remembers the number so that it is selected automatically once the account
                // reports it as verified: now, when the account's list already says so (its update
                // came before this broadcast), else on the next PHONE_VERIFICATION_UPDATE.
                if (success || result == VerifyResult.rcAlreadyVerified)
                {
                    pendingPhoneNumber = phoneNumber;
                    onPhoneVerificationUpdate();
                }
            }
        });
        //endregion
    }

    // Private methods
    private PhoneVerifyInfo findPhoneInfo(String phoneNumber, PhoneNumberType phoneNumberType, boolean strict)
    {
        // Returns the first real row whose number equals phoneNumber ignoring case. With strict,
        // its type must also match; without strict, the first number match of any type is taken.
        // Returns null when nothing matches. Example: rows "555" Mobile and "555" Home with a
        // strict search for Home return the second row.
        PhoneVerifyInfo returnValue = null;

        CLock.getInstance().myLock();
        try
        {
            for (PhoneVerifyInfo phoneInfo : phoneInfos)
            {
                if (phoneInfo.phoneInfo == null)
                {
                    continue;
                }

                if (phoneInfo.phoneInfo.phoneNr.equalsIgnoreCase(phoneNumber))
                {
                    if (phoneInfo.phoneInfo.phoneNrType == phoneNumberType || !strict)
                    {
                        returnValue = phoneInfo;
                        break;
                    }
                }
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        return returnValue;
    }


    /**
     * Reads the account's current list and, if the pending number is present and verified, selects
     * it and clears the pending number. The loop stops at the first entry with that number,
     * verified or not, so an unverified match keeps waiting for a later update.
     */
    private void onPhoneVerificationUpdate()
    {
        CLock.getInstance().myLock();
        // Only this read happens under the lock; the loop below runs on the returned object after
        // it is released.
        PhoneNumberInfo info = getApp().userAccountHandler.getPhoneNumberInfo();
        CLock.getInstance().myUnlock();

        for (PhoneVerifyInfo phone : info.phoneVerifyInfoList)
        {
            if (phone.phoneInfo.phoneNr.equals(pendingPhoneNumber))
            {

                if (phone.verified)
                {
                    // selectPhone reloads the list itself, so on a match the list is reloaded
                    // twice.
                    selectPhone(phone);
                    // Clearing the number keeps later updates from selecting it again after the
                    // user has chosen another one.
                    pendingPhoneNumber = "";
                }
                break;
            }
        }

        reloadPhoneList();
    }

    /**
     * Rebuilds every row from the account, recomputes the selection, binds a new adapter and
     * reports the phone info to the host listener.
     */
    private void reloadPhoneList()
    {
        CLock.getInstance().myLock();
        try
        {
            selectedInfo = null;
            phoneInfos.clear();
            // Unlike savePhoneNumbers, the caller ID is matched here with case-sensitive equals; a
            // null caller ID matches no row, so "no caller ID" is shown as selected.
            String callerID = getApp().userAccountHandler.getCallerIdText();
            PhoneNumberInfo phoneNumberInfo = getApp().userAccountHandler.getPhoneNumberInfo();

            if (phoneNumberInfo.VoipInNr != null && phoneNumberInfo.VoipInNr.length() > 0)
            {
                // The VOIPIn row is created as verified, so it gets a selectable radio and passes
                // the verified check in the click handler.
                PhoneVerifyInfo phone = new PhoneVerifyInfo(new PhoneInfo(PhoneNumberType.VOIPIn, phoneNumberInfo.VoipInNr), true);

                if (phone.phoneInfo.phoneNr.equals(callerID))
                {
                    selectedInfo = phone;
                }

                phoneInfos.add(phone);
            }

            // When several rows equal the caller ID, the last one checked wins, and the account's
            // numbers are checked after the VOIPIn row.
            for (PhoneVerifyInfo phone : phoneNumberInfo.phoneVerifyInfoList)
            {
                if (phone.phoneInfo.phoneNr.equals(callerID))
                {
                    selectedInfo = phone;
                }
            }

            // The account's own PhoneVerifyInfo objects are added, so selectedInfo is the very
            // object in phoneInfos and the adapter's == comparison finds it.
            phoneInfos.addAll(phoneNumberInfo.phoneVerifyInfoList);

            phoneInfos.add(noCallerIdInfo);

            // The Callmi application type gets no "add caller ID" row, so the add-limit check
            // never runs there.
            if (getBaseActivity().getVoipApplication().userAccountHandler.getApplicationType() != IConfigurationStorage.ApplicationType.Callmi)
            {
                phoneInfos.add(addCallerIdInfo);
            }

            bindAdapter(phoneInfos);

            m_onUpdatVerifiedNumberListener.onUpdateVerifiedNumber(this, phoneNumberInfo);
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

    }

    /**
     * A new adapter is created on every reload, over the same phoneInfos list; hideNotVerified is
     * passed as false.
     */
    private void bindAdapter(ArrayList<PhoneVerifyInfo> list)
    {
        CallerIdAdapter adapter;
        adapter = new CallerIdAdapter(getActivity(), R.layout.listview_row_callerid_item, list, false);
        phoneListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Back goes first to the latest child fragment, then pops the child back stack. It returns
     * false when the child stack is empty, so the host handles the key.
     */
    @Override
    public boolean onBackPressed()
    {
        Boolean hasHandled = false;
        FragmentManager fragmentManager = getChildFragmentManager();

        if (fragmentManager.getBackStackEntryCount() > 0)
        {
            List<Fragment> fragments = fragmentManager.getFragments();
            Fragment fragment = null;
            if (fragments != null)
            {
                for (Fragment f : fragments)
                {
                    if (f != null)
                    {
                        // The last non-null entry of getFragments is taken as the latest one;
                        // every child fragment must be a BaseFragment for the cast below.
                        fragment = f;                       // Latest active fragment
                    }
                }
            }

            if (fragment != null)
            {
                hasHandled = ((BaseFragment) fragment).onBackPressed();
            }

            if (!hasHandled)
            {
                try
                {
                    // If the pop throws, the error is only logged and false is returned.
                    fragmentManager.popBackStack();
                    hasHandled = true;
                }
                catch (Exception e)
                {
                    Log2.logDebug("VERIFY", "onBackPressed() Failed -> error: " + e.getMessage());
                }
            }
        }
        return hasHandled;
    }

    private void popChildFragments()
    {
        // Pops synchronously, so the child stack is empty by the time the broadcast handler goes
        // on; any exception is logged and ignored.
        try
        {
            FragmentManager childFragmentManager = getChildFragmentManager();
            if (childFragmentManager.getBackStackEntryCount() > 0)
            {
                // Pop everything up to and including the first back stack entry
                childFragmentManager.popBackStackImmediate(childFragmentManager.getBackStackEntryAt(0).getName(), 1);
            }
        }
        catch (Exception ex)
        {
            Log2.logDebug("VERIFY", "Error: " + ex.getMessage());
        }
    }

    /**
     * Casts the host activity to both listeners. If either interface is missing, a
     * ClassCastException is thrown during attach, so a wrong host fails at once and not on the
     * first tap or reload.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof BaseFragment.OnDisplayDetailFragmentListener)
        {
            m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) context;
        }
        else
        {
            throw new ClassCastException(context.toString() + " must implement " + this.getClass().getName() + ".OnItemSelectedListener");
        }

        if (context instanceof BaseFragment.OnUpdateVerifiedNumberListener)
        {
            m_onUpdatVerifiedNumberListener = (BaseFragment.OnUpdateVerifiedNumberListener) context;
        }
        else
        {
            throw new ClassCastException(context.toString() + " must implement " + this.getClass().getName() + ".OnUpdateVerifiedNumberListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Drops the references to the host activity so they are not kept after detach.
        m_onItemSelectedListener = null;
        m_onUpdatVerifiedNumberListener = null;
    }

    @Override
    public void hideMainPane()
    {
        // The main pane is hidden only in portrait; in landscape it stays visible next to the
        // detail pane.
        boolean bIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (bIsPortrait && getView() != null)
        {
            View mainPane = getView().findViewById(R.id.main_pane);
            if (mainPane != null)
            {
                mainPane.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showMainPane()
    {
        // Shows the main pane in any orientation, if the view and pane exist.
        if (getView() != null)
        {
            View mainPane = getView().findViewById(R.id.main_pane);
            if (mainPane != null)
            {
                mainPane.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Draws rows from the fragment's phoneInfos by position, using the same list it was built
     * with.
     */
    private class CallerIdAdapter extends ArrayAdapter<PhoneVerifyInfo>
    {
        private boolean hideNotVerified;

        public CallerIdAdapter(Context context, int resource, ArrayList<PhoneVerifyInfo> objects, boolean hideNotVerified)
        {
            super(context, resource, objects);
            this.hideNotVerified = hideNotVerified;
        }

        @Override
        public int getViewTypeCount()
        {
            // Placeholders and numbers are kept as separate view types because placeholder rows
            // set a background colour that the number branch never resets; a recycled placeholder
            // view is therefore never reused for a number.
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            PhoneVerifyInfo info = phoneInfos.get(position);
            return (info == addCallerIdInfo || info == noCallerIdInfo) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                // One layout serves both view types; each branch below sets the visibility, text
                // and radio image it uses.
                LayoutInflater inflater = getLayoutInflater(null);
                convertView = inflater.inflate(R.layout.listview_row_callerid_item, parent, false);
            }

            final PhoneVerifyInfo phoneInfo = phoneInfos.get(position);

            // The context menu reads this tag to find which row was long-pressed.
            convertView.setTag(phoneInfo);
            final TextView textView = (TextView) convertView.findViewById(R.id.phone_type);
            final TextView numberText = (TextView) convertView.findViewById(R.id.phone_number);
            final TextView verifiedText = (TextView) convertView.findViewById(R.id.phone_verified);
            final TextView notVerifiedText = (TextView) convertView.findViewById(R.id.phone_notverified);
            final ImageView radioButton = (ImageView) convertView.findViewById(R.id.pr_radio_icon);
            final RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.phonerowlayout);

            if (phoneInfo == addCallerIdInfo)
            {
                numberText.setVisibility(View.GONE);
                verifiedText.setVisibility(View.GONE);
                notVerifiedText.setVisibility(View.GONE);
                textView.setText(getBaseResources().getString(R.string.PhoneNumbersActivity_GetViewAddCallerId));
                radioButton.setImageResource(R.drawable.ic_add_white_48dp);
                layout.setBackgroundColor(ContextCompat.getColor(getBaseActivity(), R.color.ListRowDisabled));
            }
            else if (phoneInfo == noCallerIdInfo)
            {
                numberText.setVisibility(View.GONE);
                verifiedText.setVisibility(View.GONE);
                notVerifiedText.setVisibility(View.GONE);
                textView.setText(getBaseResources().getString(R.string.PhoneNumbersActivity_GetViewNoCallerId));
                layout.setBackgroundColor(ContextCompat.getColor(getBaseActivity(), R.color.ListRowDisabled));
                // The "no caller ID" radio is checked exactly when no row matched the caller ID,
                // or after the user chose "no caller ID".
                if (selectedInfo == null)
                {
                    radioButton.setImageResource(R.drawable.btn_radio_checked_24dp);
                }
                else
                {
                    radioButton.setImageResource(R.drawable.btn_radio_unchecked_24dp);
                }
            }
            else
            {
                numberText.setVisibility(View.VISIBLE);
                textView.setText(phoneInfo.phoneInfo.phoneNrType.toString());
                numberText.setText(phoneInfo.phoneInfo.phoneNr);
                if (phoneInfo.verified)
                {
                    notVerifiedText.setVisibility(View.GONE);
                    verifiedText.setVisibility(View.VISIBLE);
                    // Identity comparison works because reloadPhoneList stores in selectedInfo the
                    // same object it adds to phoneInfos.
                    if (phoneInfo == selectedInfo)
                    {
                        radioButton.setImageResource(R.drawable.btn_radio_checked_24dp);
                    }
                    else
                    {
                        radioButton.setImageResource(R.drawable.btn_radio_unchecked_24dp);
                    }
                }
                else
                {
                    notVerifiedText.setVisibility(View.VISIBLE);
                    verifiedText.setVisibility(View.GONE);
                    // Unverified numbers show a disabled radio; tapping them opens verification,
                    // not selection.
                    radioButton.setImageResource(R.drawable.btn_radio_unchecked_disabled_24dp);
                }

                // The VOIPIn row is always built verified, so it keeps a normal radio and only its
                // status labels are hidden.
                if (phoneInfo.phoneInfo.phoneNrType == PhoneNumberType.VOIPIn)
                {
                    // Do not show any status for the VOIPIn number
                    verifiedText.setVisibility(View.GONE);
                    notVerifiedText.setVisibility(View.GONE);
                }
            }

            // When set, this hides the "not verified" label on every row, after the branches
            // above.
            if (hideNotVerified)
            {
                notVerifiedText.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
