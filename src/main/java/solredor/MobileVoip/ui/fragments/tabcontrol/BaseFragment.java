/*
 * Gives the app's fragments a shared base. It logs each lifecycle step and reports resumed screens
 * to an analytics tracker. On every resume it sets the action bar title and registers broadcast
 * handlers, and it unregisters them on pause. Subclasses hook in by overriding
 * registerBroadcastReceivers, the menu and back-press methods and the empty setters, and they
 * reach their host through the listener interfaces declared here. A fragment marked by remove()
 * pops the back stack on its next resume instead of doing that setup. The static getFragmentById
 * turns a layout id into a new fragment, and helpers handle clipboard numbers, system bar heights,
 * spinner lookup and a login prompt that swaps the main pane.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import GarleLin.UserAccount.UserAccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.TextView;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.services.AnalyticsTracker;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.container.ContainerFragment;
import solredor.MobileVoip.ui.fragments.container.MessagesFragment;
import solredor.MobileVoip.ui.fragments.container.MobileTopUpFragment;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.Phone2PhoneCallFragment;
import solredor.MobileVoip.ui.fragments.details.ComposeMessageFragment;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.details.DebugSettingsFragment;
import solredor.MobileVoip.ui.fragments.details.EventListDetailFragment;
import solredor.MobileVoip.ui.fragments.details.LoginDetailsFragment;
import solredor.MobileVoip.ui.fragments.details.OverviewDetailFragment;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import solredor.MobileVoip.ui.fragments.callerid.verify.CallerIdInfoFragment;
import solredor.MobileVoip.ui.fragments.callerid.verify.VerificationTypeSelectionFragment;
import solredor.MobileVoip.ui.fragments.callerid.verify.VerifyCodeFragment;
import solredor.VoipJumper.R;

import java.util.List;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;

/**
* @brief     : This is the class defines common fields and methods used by all fragments
*/
public abstract class BaseFragment extends Fragment
{
    /**
     * Set through setFragmentTitle. onResume copies it to the action bar only when it is non-null,
     * so a null title leaves whatever title the previous fragment set.
     */
    public CharSequence mTitle;
    /**
     * Assigned in onCreate from the application's service manager. onResume calls trackScreen on
     * it, so it depends on onCreate having run first.
     */
    protected AnalyticsTracker mTracker = null;
    /***************************************************************************************************************
    // Broadcast ids for the broadcast receiver                                                                    *
    **************************************************************************************************************/
    public static final String BROADCASTID_SWITCH_DETAILS_VIEW = "solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW";
    /***************************************************************************************************************
    // Protected, private and public members                                                                       *
    **************************************************************************************************************/
    private IntentDispatcher mBroadcastReceiver = null;
    /**
     * Set by remove() and not cleared anywhere in this class, so once set, every later onResume
     * takes the pop branch.
     */
    private boolean mRemoved = false;
    /***************************************************************************************************************
    // Public methods                                                                                              *
    **************************************************************************************************************/
    public void remove() {
        Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  remove() <<<<<<<<<<");
        // Nothing is detached here. The flag only takes effect in the next onResume, which pops
        // the back stack instead of registering receivers.
        mRemoved = true;
    }

    public void setFragmentTitle(String title) {
        mTitle = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
        super.onCreate(savedInstanceState);
        // getApp() climbs to the top-level parent fragment's activity, so nested fragments share
        // the same tracker as their outermost container.
        mTracker = getApp().getServiceManager();

    }

    /**
     * Passes the change down the child fragment tree, depth first, and stops at the first child
     * whose override returns true. Without an override, a leaf with no visible children returns
     * false. Every visible child is cast to BaseFragment, so any other Fragment type in the child
     * manager would throw ClassCastException.
     */
    public boolean onKeyboardVisibilityChanged(boolean shown) {
        if (getChildFragmentManager() == null)
            return false;

        List<Fragment> fragments = getChildFragmentManager().getFragments();
        // The support library's getFragments can return null when no child was ever added, so this
        // guard avoids a NullPointerException in the loop.
        if (fragments == null)
            return false;

        // Iterate over all child-fragments until one of them handles the keyboard visibility change.
        for (Fragment fragment : fragments) {
            // Only continue if child is visible and exists
            if (fragment == null || !fragment.isVisible() || !fragment.isAdded())
                continue;

            // Log child
            Log2.logInfo("FRAGMENT", "[" + BaseFragment.this.getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged("+ shown +") <<<<<<<<<< (" + fragment.getClass().getName() + ")");

            // All the fragments in the body is BaseFragment, so we can cast it to use the common features
            if (((BaseFragment) fragment).onKeyboardVisibilityChanged(shown))
                return true;
        }

        // No visible child consumed the change, so the caller may handle it itself.
        return false;
    }

    @Override
    public void onDestroy() {
        Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");

        super.onDestroy();
    }

    @Override
    public void onStart() {
        Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onStart() <<<<<<<<<<");

        super.onStart();
    }

    @Override
    public void onStop() {
        Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onStop() <<<<<<<<<<");

        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onAttach() <<<<<<<<<<");

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onDetach() <<<<<<<<<<");

        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onCreateView() <<<<<<<<<<");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onDestroyView() <<<<<<<<<<");

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // The base resume runs first, so the activity and the fragment manager are ready before
        // tracking, menu invalidation and back-stack work.
        super.onResume();

        // The tracking check below matches on the package path of the tag, ignoring case. Every
        // class in this tabcontrol package and in the ...container package is skipped.
        Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "], Current fragment name: " + getFragmentTag());

        // Report the screen to the tracker, except for container and tab control fragments
        if (!(getFragmentTag().toLowerCase().contains(".container")) && !(getFragmentTag().toLowerCase().contains(".tabcontrol")))
            mTracker.trackScreen(getFragmentTag());

        // Invalidate options menu to force a reload / redraw of the menu
        getBaseActivity().invalidateOptionsMenu();

        // A fragment marked by remove() skips setting the title and registering receivers, and
        // pops itself off instead.
        if (mRemoved) {
            Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<< REMOVED");
            try {
                // Pops synchronously from this fragment's own manager. Failures such as a pop
                // after state was saved are only logged, so the fragment may stay on screen.
                getFragmentManager().popBackStackImmediate();
            } catch(Exception e) {
                Log2.logDebug("FRAGMENT", "Error: " + e.getMessage());
            }
        } else {

            Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");

            if (mTitle != null) {
                ActionBar actionBar = getBaseActivity().getSupportActionBar();
                if (actionBar != null) {


                    // The title goes to the activity of the outermost parent fragment, so child
                    // fragments also set the visible toolbar title.
                    actionBar.setTitle(mTitle);

                    // Walks the whole decor view so the new title TextView, already created by
                    // setTitle, gets the bold font.
                    overrideHeaderFont(getBaseActivity().getWindow().getDecorView());
                }
            }

            // Created once, lazily, and reused across resumes. onPause only unregisters it and
            // never drops it.
            if (mBroadcastReceiver == null)
                mBroadcastReceiver = new IntentDispatcher(getActivity());

            // Make sure, to register the event handlers (needed for re-initializes)
            registerBroadcastReceivers(mBroadcastReceiver);
            // Paired with unregister() in onPause, so handlers are live only while the fragment is
            // resumed. registerBroadcastReceivers runs before this so subclass subscriptions are
            // in place when registration happens.
            mBroadcastReceiver.register();
        }
    }

    /**
     * Recursive depth-first walk over the view tree. Only TextViews whose direct parent is a
     * Toolbar get the bold typeface, loaded from the asset path held in the font_default_bold
     * string. Each call catches its own exceptions, so a failing font load leaves that view
     * unchanged while its siblings are still visited.
     */
    private void overrideHeaderFont(View view) {
        try {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); ++i) {
                    View child = group.getChildAt(i);
                    overrideHeaderFont(child);
                }
            } else {
                if (view instanceof TextView) {
                    if (view.getParent() instanceof Toolbar) {
                        TextView tv = (TextView) view;
                        // A Typeface is created from the asset for every matching TextView rather
                        // than cached.
                        Typeface typeface = Typeface.createFromAsset(getBaseActivity().getAssets(), getString(R.string.font_default_bold));
                        tv.setTypeface(typeface);
                    }
                }
            }
        } catch (android.content.res.Resources.NotFoundException ex) {

        } catch (Exception ex) {

        }
    }

    @Override
    public void onPause() {
        Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");

        // Null when the fragment never reached the non-removed resume branch, since only that
        // branch creates the dispatcher.
        if (mBroadcastReceiver != null)
            mBroadcastReceiver.unregister();

        // Writes the detail flag into the arguments bundle under the same key that
        // onSaveInstanceState uses, so the flag survives even when the fragment is re-shown from
        // the back stack without a saved state.
        Bundle bundle = getArguments();
        if (bundle != null)
            bundle.putBoolean("ShowDetailFragment", mShowDetailFragment);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onSaveInstanceState() <<<<<<<<<<");

        super.onSaveInstanceState(outState);

        // Written after super so the base class's state is already in outState.
        if (outState != null)
            outState.putBoolean("ShowDetailFragment", mShowDetailFragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onActivityCreated() <<<<<<<<<<");

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Climbs getParentFragment() to the outermost fragment and uses that fragment's activity, or
     * its own activity when it has no parent. For example, a detail fragment nested in a container
     * inside the tab control resolves to the tab control's activity. The cast throws if the host
     * is not a BaseActivity, and the result is null while detached.
     */
    protected BaseActivity getBaseActivity() {
        Fragment currentParent = null;
        Fragment parent = getParentFragment();
        while (parent != null) {
            currentParent = parent;
            parent = parent.getParentFragment();
        }

        if (currentParent != null)
            return (BaseActivity)currentParent.getActivity();

        return (BaseActivity)getActivity();
    }

    public Resources getBaseResources() {
        // Resources come from the host activity, not the fragment, so this works for nested
        // fragments whose own context may differ.
        return getBaseActivity().getResources();
    }

    // Methods that may be overridden by descendants
    public void CreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public void OptionsItemSelected(MenuItem item) {
    }

    /**
     * Returning false tells the caller the press was not consumed. Subclasses return true to stop
     * the default back handling.
     */
    public boolean onBackPressed() {
        return false;
    }

    public TabFragmentType getTabFragmentType() {
        // Defaults to TabFragmentType.Unknown unless a subclass assigns the field.
        return m_eTabFragmentType;
    }

    public BodyFragmentType getBodyFragmentType() {
        // Defaults to BodyFragmentType.Unknown unless a subclass assigns the field.
        return m_eBodyFragmentType;
    }

    /**
     * Reads a "tag" string array from the intent and scans the child back stack from top to
     * bottom. The break exits only the inner loop, so the final match is the lowest matching
     * entry. Example: with stack [A,B,C] and tags {B,C}, the scan matches C, then B, and popping B
     * inclusively removes both B and C.
     */
    public void removeDetailFragment(Intent intent) {
        String[] tagList = intent.getStringArrayExtra("tag");
        FragmentManager fm = getChildFragmentManager();
        int iEntries = fm.getBackStackEntryCount();
        String tag = null;
        for (int i=iEntries-1; i>=0; i--) {
            String allLabels = fm.getBackStackEntryAt(i).getName();
            for (String singleTag  : tagList) {
                if(allLabels.equals(singleTag)){
                    tag = allLabels;
                    break;
                }
            }
        }

        if (tag != null) {
            try {
                // POP_BACK_STACK_INCLUSIVE removes the named entry as well as everything above it.
                // popBackStack is queued rather than run immediately.
                fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                Log2.logDebug("FRAGMENT", "Error: " + e.getMessage());
            }
        }
    }

    /**
     * Returns null when the fragment has no activity, for example before onAttach or after
     * onDetach.
     */
    protected MobileVoipApplication getApp() {
        BaseActivity activity = getBaseActivity();
        if (activity != null)
            return (MobileVoipApplication)activity.getApplication();

        return null;
    }

    /**
     * Returns null without an application, and openAppInfoPage builds its package URI from this
     * value.
     */
    protected String getPackageName() {
        MobileVoipApplication application = getApp();
        if (application != null)
            return application.getPackageName();

        return null;
    }

    /**
     * Override point for subclasses to add their subscriptions. It runs on every non-removed
     * resume, right before register(), because onPause unregisters.
     */
    protected void registerBroadcastReceivers(BroadcastSubscription reg) {
        Log2.logInfo("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  registerBroadcastReceivers() <<<<<<<<<<");
    }

    /**
     * Empty hook. Subclasses that show call state override it to read the intent.
     */
    public void setActivceCall(Intent intent) {
    }

    /**
     * Empty hook for subclasses that filter their content from an intent.
     */
    public void setFilter(Intent intent) {
    }

    /**
     * Empty hook. Subclasses override it to react to being shown or hidden.
     */
    public void setVisibility(boolean visible) {
    }

    /**
     * Callback for telling a listener whether a detail fragment should be shown next to the given
     * body fragment.
     */
    public interface OnDetailChangeListener {
        public void onDetailChanged(Boolean showDetailFragment, BaseFragment currentBodyFragment);
    }
    protected BaseFragment.OnDetailChangeListener m_onDetailChangeListener;

    /**
     * Callback reporting footer visibility for a body fragment as an int value.
     */
    public interface OnFooterVisibilityListener {
        public void onViewFooterVisibilityListener(BaseFragment currentBodyFragment, int isVisible);
    }
    protected BaseFragment.OnFooterVisibilityListener m_onFooterVisibilityListener;

    /**
     * Callback asking the host to display a new detail fragment with the given arguments and type.
     * bUndoSupport is passed through to the receiver.
     */
    public interface OnDisplayDetailFragmentListener {
        public void onDisplayDetailFragment(Bundle bundle, BaseFragment currentBodyFragment, BaseFragment newDetailFragment, Class<?> type, Boolean bUndoSupport);
    }
    protected BaseFragment.OnDisplayDetailFragmentListener m_onItemSelectedListener;

    /**
     * Callback reporting a contacts filter change, with its parameters packed in a Bundle.
     */
    public interface OnContactsFilterListener {
        public void OnContactsFilterChanged(BaseFragment currentBodyFragment, Bundle bundle);
    }
    protected BaseFragment.OnContactsFilterListener m_onContactsFilterChangedListener;

    /**
     * Callback reporting that the selected container item changed, identified by a call id.
     */
    public interface OnContainerItemChangedListener {
        public void onContainerItemChanged(int iCallId, BaseFragment currentBodyFragment);
    }
    protected BaseFragment.OnContainerItemChangedListener m_onContainerItemChangedListener;

    /**
     * Callback passing updated verified-number information for the user account.
     */
    public interface OnUpdateVerifiedNumberListener {
        public void onUpdateVerifiedNumber(BaseFragment currentBodyFragment, UserAccount.PhoneNumberInfo info);
    }
    protected BaseFragment.OnUpdateVerifiedNumberListener m_onUpdatVerifiedNumberListener;

    /***************************************************************************************************************
    // Protected, private and public members                                                                       *
    **************************************************************************************************************/
    protected boolean mShowDetailFragment = false;
    /**
     * Remains Unknown unless a subclass sets it, and getTabFragmentType returns it as is.
     */
    protected TabFragmentType m_eTabFragmentType = TabFragmentType.Unknown;
    protected BodyFragmentType m_eBodyFragmentType = BodyFragmentType.Unknown;
    /**********************************
    //
    // Name:        getFragmentTag
    // Description:
    //	 Get fragment name
    **********************************/
    public String getFragmentTag() {
        // The fully qualified class name. onResume lowercases it and searches it for package
        // segments to decide whether to report the screen.
        return this.getClass().getName();
    }
    /***************************************************************************************************************
    // Protected, private and public methods                                                                       *
    **************************************************************************************************************/
    /**********************************
    //
    // Name:        getFragmentById
    // Input:       iId = Resource Id
    //
    // Output:      Fragment class for supplied resource Id
    // Description:
    //	 Get fragment using ResId
    **********************************/
    public static BaseFragment getFragmentById(int iId) {
        // Each call builds a new, unconfigured fragment. Any id not listed leaves the result null,
        // so callers must check it or pass a known id. For example, R.layout.fragment_login yields
        // a LoginDetailsFragment, which showLoginPopup relies on when casting.
        BaseFragment fragment = null;
        switch (iId) {
            case R.layout.fragment_tabcontrol:
                fragment = new TabControlFragment();
                break;

//region Layout Detail Fragments
            case R.layout.detail_fragment_overview:
                fragment = new OverviewDetailFragment();
                break;
            case R.layout.detail_fragment_activecall:
                fragment = new ActiveCallFragment();
                break;
            case R.layout.detail_fragment_callback:
                fragment = new Phone2PhoneCallFragment();
                break;
            case R.layout.detail_fragment_compose_message:
                fragment = new ComposeMessageFragment();
                break;
            case R.layout.detail_fragment_eventlist:
                fragment = new EventListDetailFragment();
                break;
            case R.layout.detail_fragment_debugsettings:
                fragment = new DebugSettingsFragment();
                break;
            case R.layout.detail_fragment_contactdetails:
                fragment = new ContactDetailsFragment();
                break;
            case R.layout.fragment_login:
                fragment = new LoginDetailsFragment();
                break;
//endregion

//region Wizard Fragments
            case R.layout.wizard_fragment_verification_selectmethod:
                fragment = new VerificationTypeSelectionFragment();
                break;
            case R.layout.wizard_fragment_verification_entercode:
                fragment = new VerifyCodeFragment();
                break;
            case R.layout.wizard_fragment_add_callerid_enterinformation:
                fragment = new CallerIdInfoFragment();
                break;
//endregion

//region Detail Fragments
            case R.layout.fragment_messages:
                fragment = new MessagesFragment();
                break;
//endregion

//region other fragments
            case R.layout.fragment_volume_control:
                fragment = new VolumeControlFragment();
                break;
            case R.layout.fragment_mobiletopup:
                fragment = new MobileTopUpFragment();
                break;
//endregion
        }

        return fragment;
    }

    /**
     * Debug helper that logs the fragments in the list under the given tag. The raw-list cast
     * means a non-BaseFragment element throws ClassCastException when the loop reaches it.
     */
    protected void ListAllFragments(String stringType, List<Fragment> fragments) {
        if (fragments == null)
            return;

        int iCount = 0;
        for (BaseFragment fragment : (List<BaseFragment>)(List)fragments) {
            if (fragment != null) {
                // An exact class match, so a subclass of ContainerFragment is logged by class name
                // without its tab type.
                if (fragment.getClass() == ContainerFragment.class) {
                    ContainerFragment cf = (ContainerFragment)fragment;
                    Log2.logInfo(stringType, Integer.toString(iCount) + ". " + "ContainerFragment" + ": " + cf.getCurrentTabType().toString());
                } else
                    Log2.logInfo(stringType, Integer.toString(iCount) + ". " + fragment.getClass().getName());

                // Only non-null entries are counted and numbered, so null slots create no gaps in
                // the printed numbering.
                ++iCount;
            }
        }

        // Also covers a list that holds only nulls.
        if (iCount == 0)
            Log2.logInfo(stringType, "No fragments available");
    }

    /**
     * Matches by class name, ignoring case, not by identity, so any other instance of the same
     * class counts as added. checkFragment must be non-null, because its class name is read for
     * the comparison and the log.
     */
    public boolean IsFragmentAdded(List<Fragment> fragments, Fragment checkFragment) {

        boolean bResult = false;
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if ((fragment != null) && (fragment.getClass().getName().equalsIgnoreCase(checkFragment.getClass().getName()))) {
                    bResult = true;
                    break;
                }
            }
        }

        Log2.logInfo("FRAGMENT", "[" + BaseFragment.this.getClass().getName() + "] >>>>>>>>  IsFragmentAdded > fragment: " + checkFragment.getClass().getName() + " bResult: " + bResult);

        return bResult;
    }

    /**
     * In this class the method only hides the soft keyboard, and force is ignored. Without a view
     * there is no window token, so nothing is done.
     */
    public void refreshPage(boolean force) {
        if(getView() != null) {
            InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
        }
    }

    /**
     * Returns the first clip item's text as a dialable number or null. Text must be under 30
     * characters. After spaces are removed it may contain only digits, *, # and +. For example "+1
     * 555 0100" becomes "+15550100", while "12-34" gives null.
     */
    protected String getClipboardString() {

        String result = null;
        try
        {
            ClipboardManager clipboard = (ClipboardManager)getBaseActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {

                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null) {
                    ClipData.Item item = clip.getItemAt(0);
                    if ((item != null) && (item.getText().length() < 30)) {

                        String number = item.getText().toString();
                        // Only space characters are removed, so text with tabs or line breaks
                        // fails the pattern below.
                        number = number.replace(" ", "");
                        if (number != null) {
                            // String.matches needs the whole string to match, and the + quantifier
                            // needs at least one character, so an all-space clip also gives null.
                            if (number.matches("([0-9\\*#\\+]+)")) {
                                return number;
                            }
                        }
                    }
                }
            }
        } catch (Throwable ex) {

        }

        return result;
    }

    protected void setClipboardString(String name, String value) {

        // Null or empty values leave the clipboard untouched, and failures are swallowed.
        if ((value != null) && (!value.isEmpty())) {
            try {
                ClipboardManager clipboard = (ClipboardManager)getBaseActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(name, value);
                    clipboard.setPrimaryClip(clip);
                }
            } catch (Throwable ex) {

            }
        }
    }

    /**
     * Replaces the content of main_pane in the activity's top-level manager. The class name serves
     * as both the tag and the back-stack name, so Back restores the previous pane. commit() is
     * queued, not run immediately.
     */
    protected void replaceMainFragment(BaseFragment fragment) {

        FragmentTransaction tx = getBaseActivity().getSupportFragmentManager().beginTransaction();
        tx.replace(R.id.main_pane, fragment, fragment.getClass().getName());
        tx.addToBackStack(fragment.getClass().getName());
        tx.commit();
    }

    /**
     * Returns 0 when the visible frame starts at the top of the screen, for example when the
     * status bar is hidden. Otherwise it reads the platform status_bar_height dimension in pixels,
     * or 0 if that resource is not found.
     */
    protected int getStatusBarHeight() {

        int result = 0;
        Rect rectangle = new Rect();
        Window window = getBaseActivity().getWindow();
        View decorView = window.getDecorView();
        decorView.getWindowVisibleDisplayFrame(rectangle);
        if (rectangle.top > 0) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }

    /**
     * Picks the platform's landscape or portrait navigation bar dimension by the current
     * orientation, and gives 0 when the resource id is missing. It reports the configured size
     * whether or not a bar is actually shown.
     */
    protected int getNavigationBarHeight() {
        int result = 0;
        int resourceId = 0;
        int orientation = getBaseActivity().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            resourceId = getResources().getIdentifier("navigation_bar_height_landscape", "dimen", "android");
        } else {
            resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        }

        if (resourceId > 0)
            result = getResources().getDimensionPixelSize(resourceId);

        return result;
    }

    /**
     * Cancelable dialog. The positive button swaps the login fragment into the main pane through
     * replaceMainFragment, and the negative button only closes the dialog.
     */
    protected void showLoginPopup() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getBaseActivity());

        alertDialogBuilder.setTitle(getBaseResources().getString(R.string.AppUserControl_PermissionDialogTitle));
        alertDialogBuilder.setMessage(getBaseResources().getString(R.string.AppUserControl_NotLoggedOn));
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setPositiveButton(getBaseResources().getString(R.string.LayoutSettings_ButtonTextLogIn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // getFragmentById maps fragment_login to a LoginDetailsFragment, which this cast
                // depends on.
                LoginDetailsFragment logInDetailFragment = (LoginDetailsFragment) getFragmentById(R.layout.fragment_login);
                replaceMainFragment(logInDetailFragment);

                dialog.cancel();
            }
        });
        alertDialogBuilder.setNegativeButton(getBaseResources().getString(R.string.LayoutSettings_ButtonTextBack), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        /* Show dialog */
        alertDialogBuilder.show();
    }

    /**
     * Opens the system details page for this app. If no activity handles that intent, it falls
     * back to the general application list.
     */
    protected void openAppInfoPage() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));

            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    /**
     * In this class the method only logs. Subclasses with a main pane override it.
     */
    public void showMainPane() {
        Log2.logDebug("FRAGMENT", "[" + this.getClass().getName() + "] showMainPane is beeing called, however it is not implemented");
    }

    /**
     * In this class the method only logs, like showMainPane.
     */
    public void hideMainPane() {
         Log2.logDebug("FRAGMENT", "[" + this.getClass().getName() + "] hideMainPane is beeing called, however it is not implemented");
    }

    /**
     * Compares each spinner item with the string using equals, so only String items can match. The
     * loop never breaks, so the last match wins: items [a,b,a] with "a" give 2. With no match it
     * returns 0, the same value as a match at position 0.
     */
    protected int getSpinnerItemIndex (Spinner spnItem, String strItemValueToBeSelected) {

        int iResult = 0;
        for (int iCount = 0; iCount < spnItem.getCount(); ++iCount) {
            if (spnItem.getItemAtPosition(iCount).equals(strItemValueToBeSelected))
                iResult = iCount;
        }

        return iResult;
    }
}
