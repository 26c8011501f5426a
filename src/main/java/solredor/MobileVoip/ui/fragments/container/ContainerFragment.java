/*
 * Hosts one tab's content: it picks a body fragment for the TabFragmentType stored in its
 * arguments and places it in the body_pane of its own layout through the child FragmentManager.
 * Later, setBodyFragment and setBodyFragmentWithBackStack swap that body and keep a short back
 * stack of detail screens, and onBackPressed pops it. Menu, visibility, detail and back-press
 * calls are forwarded to whichever body fragment is current. The bodyFragment field is the shared
 * state that almost every method reads, and nearly all of them only log and do nothing while it is
 * null. The remaining methods show or hide the footer, main and detail panes, and the empty-detail
 * placeholder.
 */
package solredor.MobileVoip.ui.fragments.container;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.ui.fragments.details.DebugSettingsFragment;
import solredor.MobileVoip.ui.fragments.details.EventListDetailFragment;
import solredor.MobileVoip.ui.fragments.details.OverviewDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.CallTabControlFragment;
import solredor.VoipJumper.R;

import shared.MobileVoip.BroadcastSubscription;

public class ContainerFragment extends BaseFragment {

    // Private Members
    private BaseFragment bodyFragment;
    /**
     * Placeholder shown in the detail area while a Message body has no detail open.
     * setDetailFragment and hideMainPane hide it, and onBackPressed shows it again once the back
     * stack is empty.
     */
    private View emptyDetailPaneText;
    /**
     * Changed only by setVisibility, and only while a body fragment exists. It decides whether the
     * body may add items to the options menu.
     */
    private boolean visible;

    // Constructors
    public ContainerFragment() {

        // All three fields start empty. The body fragment is chosen later, in onCreateView, once
        // the arguments and the child fragment manager are available.
        bodyFragment = null;
        emptyDetailPaneText = null;
        visible = false;
        Log2.logInfo("CONTAINER", "[" + this.getClass().getName() + "]Constructor Container Fragment > Id: " + getId());
    }

    /**
     * Only the tab type goes into the argument bundle, under the key "TabFragmentType".
     * onCreateView and onResume read that key, and onPause overwrites it.
     */
    public static final ContainerFragment newInstance(
            final TabFragmentType type, final boolean visible) {

        Log2.logInfo("CONTAINER", "ContainerFragment > newInstance Container type: " + type.toString() + ", visible: " + visible);
        ContainerFragment f = new ContainerFragment();
        Bundle bdl = new Bundle(1);
        bdl.putSerializable("TabFragmentType", type);
        f.setArguments(bdl);
        return f;
    }

    /**
     * The layout inflated in onCreateView. Its body_pane is the target of every body transaction.
     * The other ids looked up here (footer_pane, center_of_layout, detail_pane,
     * empty_detail_pane_text) are null-checked, so the layout can leave them out.
     */
    public static int getLayoutIds() {
        return (R.layout.fragment_container);
    }

    // Overrides
    @Override
    public boolean onKeyboardVisibilityChanged(final boolean visible) {
        // If the superclass has already handled the change, the footer repair below is skipped and
        // the event is reported as consumed.
        if (super.onKeyboardVisibilityChanged(visible)) {
            return (true);
        }

        // "Repair" the footer bar
        View v;

        // v starts as the root view. When the keyboard hides and a footer exists, v becomes the
        // footer, so only that smaller subtree is laid out again. When the keyboard shows, the
        // root is laid out again after the footer is removed.
        v = getView();
        if (v != null) {
            View footer = getView().findViewById(R.id.footer_pane);

            if (visible) {
                Log2.logInfo("Footer","Hiding footer");
                if (footer != null) footer.setVisibility(View.GONE);
            } else {
                Log2.logInfo("Footer","Showing footer");
                if (footer != null) {
                    footer.setVisibility(View.VISIBLE);
                    v = footer;
                }
            }
        }

        // v is null only when the fragment has no view yet, and then nothing is scheduled.
        if (v != null) {

            // Re-layout the view after a short delay
            final View targetView = v;
            // A 1 ms post defers the relayout until the current visibility change and the keyboard
            // resize have been processed, instead of requesting layout inside that pass.
            getView().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {

                            // View.isInLayout exists only from API 18. From then on a layout
                            // request is skipped if a pass is already running on the view, while
                            // older versions always request one.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                if (!targetView.isInLayout()) {
                                    targetView.requestLayout();
                                }
                            } else
                                targetView.requestLayout();
                            targetView.invalidate();
                        }

                    }, 1);
        }
        // Returns false even after repairing the footer, so the caller does not treat the change
        // as fully handled here.
        return (false);
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscriber) {
        super.registerBroadcastReceivers(subscriber);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            // These keys are the ones written by onSaveInstanceState, which writes them only if a
            // body fragment existed. The arguments are the fallback, and then Unknown is the
            // default for each type.
            m_eTabFragmentType = (TabFragmentType) savedInstanceState.getSerializable("TabFragmentType");

            if(m_eTabFragmentType == null) {
                Bundle bdl;
                bdl = getArguments();
                m_eTabFragmentType = (TabFragmentType) bdl.getSerializable("TabFragmentType");
                m_eBodyFragmentType = (BodyFragmentType) bdl.getSerializable("BodyFragmentType");
            }

            if(m_eTabFragmentType == null) {
                m_eTabFragmentType = TabFragmentType.Unknown;
            }

            if(m_eBodyFragmentType == null) {
                m_eBodyFragmentType = BodyFragmentType.Unknown;
            }

        }

        // onCreateView later resets the tab type from the arguments and the body type from the
        // chosen body, so the values restored here are overwritten when the view is rebuilt.
        Log2.logInfo("CONTAINER", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() > Container type: " + m_eTabFragmentType + " Body Type: " + m_eBodyFragmentType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the framework would not call onCreateOptionsMenu on this fragment, so
        // the body could never add menu items.
        setHasOptionsMenu(true);

        m_eTabFragmentType = TabFragmentType.Unknown;
        View v = inflater.inflate(getLayoutIds(), container, false);

            Bundle bdl;
            bdl = getArguments();
            if (bdl != null) {
                m_eTabFragmentType = (TabFragmentType) bdl.getSerializable("TabFragmentType");
            }

        if(m_eTabFragmentType == null) {
            m_eTabFragmentType = TabFragmentType.Unknown;
        }
        // Each tab's container gets a view id equal to its enum value, so several containers in
        // one activity do not share a root id. onResume applies the same id again.
        v.setId(m_eTabFragmentType.getValue());

        Log2.logInfo("CONTAINER", "[" + this.getClass().getName() + "]onCreateView >>> Container type: " + m_eTabFragmentType.toString());

        // After a configuration change the child manager restores the body fragments it held. Each
        // case therefore first looks the body up by its class-name tag and creates and adds a new
        // one only when that lookup fails.
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        emptyDetailPaneText = v.findViewById(R.id.empty_detail_pane_text);

        // Example: arguments holding Call reuse or create a CallTabControlFragment tagged with its
        // class name. The body type is then taken from whichever instance ended up in
        // bodyFragment.
        switch (m_eTabFragmentType) {
            case Call:
                bodyFragment =(BaseFragment)manager.findFragmentByTag(CallTabControlFragment.class.getName());
                if (bodyFragment == null) {
                    Log2.logInfo("CONTAINER", "Creating Container Fragment (Creating new CallTabControlFragment)");
                    bodyFragment = new CallTabControlFragment();
                    transaction.replace(R.id.body_pane, bodyFragment, bodyFragment.getClass().getName());
                }
                m_eBodyFragmentType = bodyFragment.getBodyFragmentType();
                break;
            case Message:
                bodyFragment =(BaseFragment)manager.findFragmentByTag(MessagesFragment.class.getName());
                if(bodyFragment == null || bodyFragment.getClass().getName() != MessagesFragment.class.getName()) {
                    Log2.logInfo("CONTAINER", "Creating Container Fragment (Creating new MessagesFragment)");
                    bodyFragment = new MessagesFragment();
                    transaction.replace(R.id.body_pane, bodyFragment, bodyFragment.getClass().getName());
                }
                m_eBodyFragmentType = bodyFragment.getBodyFragmentType();
                break;
            case MobileTopUp:
                bodyFragment =(BaseFragment)manager.findFragmentByTag(MobileTopUpFragment.class.getName());
                if(bodyFragment == null || bodyFragment.getClass().getName() != MobileTopUpFragment.class.getName()) {
                    Log2.logInfo("CONTAINER", "Creating Container Fragment (Creating new MobileTopUpFragment)");
                    bodyFragment = new MobileTopUpFragment();
                    transaction.replace(R.id.body_pane, bodyFragment, bodyFragment.getClass().getName());
                }
                m_eBodyFragmentType = bodyFragment.getBodyFragmentType();
                break;
            // For Unknown or any other tab type no body exists, so later calls that forward to the
            // body only log an error.
            default:
                bodyFragment = null;
                m_eBodyFragmentType = BodyFragmentType.Unknown;
                break;
        }
        // Committed even when nothing was queued. Because commit is asynchronous, a new body is
        // attached only after this method returns.
        transaction.commit();
        return (v);
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only the visible container lets its body add items, so hidden tabs' containers
        // contribute nothing to the shared menu.
        if (visible && bodyFragment != null) {
            Log2.logInfo("CONTAINER", "onCreateOptionsMenu (" + bodyFragment.getTabFragmentType().toString() + "), " + Boolean.toString(visible));
            bodyFragment.CreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Only logs. Menu preparation is left entirely to the superclass.
        if (bodyFragment != null) {
            Log2.logInfo("CONTAINER", "onPrepareOptionsMenu (" + bodyFragment.getTabFragmentType().toString() + ")");
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        if(bodyFragment != null){
            Log2.logInfo("CONTAINER", "onOptionsItemSelected (" + bodyFragment.getTabFragmentType().toString() + ")");
            // The body handles the item, but false is always returned, so the selection goes on to
            // other handlers as not consumed.
            bodyFragment.OptionsItemSelected(item);
        }
        return (false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bdl;
        bdl = getArguments();
        if(bdl != null) {
            TabFragmentType tabFragmentType;
            tabFragmentType = TabFragmentType.Unknown;
            // Restores the view id set in onCreateView, with Unknown's value used when the
            // argument is missing.
            tabFragmentType = (TabFragmentType) bdl.getSerializable("TabFragmentType");
            if (tabFragmentType == null) {
                tabFragmentType = TabFragmentType.Unknown;
            }
            if (getView() != null) {
                getView().setId(tabFragmentType.getValue());
            }
        }
        if(bodyFragment != null) {
            Log2.logInfo("CONTAINER", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() > Container type: " + bodyFragment.getTabFragmentType().toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(bodyFragment != null) {
            Log2.logInfo("CONTAINER", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() > Container type: " + bodyFragment.getTabFragmentType().toString());
            Bundle bdl;
            bdl = getArguments();
            if(bdl != null) {
                // Keeps the current tab and body types in the argument bundle, which stays with
                // this fragment instance even when no saved-state bundle is produced.
                bdl.putSerializable("TabFragmentType", bodyFragment.getTabFragmentType());
                bdl.putSerializable("SelectedTab", bodyFragment.getBodyFragmentType());
            } else {
                // No bundle !!!
                Log2.logError("CONTAINER","[" + this.getClass().getName() + "] >  onPause() > No bundle available!!" );
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(bodyFragment != null) {
            // Written under the same keys that onCreate reads back. Nothing is written when there
            // is no body.
            outState.putSerializable("TabFragmentType", bodyFragment.getTabFragmentType());
            outState.putSerializable("BodyFragmentType", bodyFragment.getBodyFragmentType());
        }
    }

    public TabFragmentType getCurrentTabType() {
        // Unknown is returned until a body fragment exists.
        TabFragmentType fragmentType = TabFragmentType.Unknown;
        if(bodyFragment != null) {
            Log2.logInfo("CONTAINER", "getFragmentType (" + bodyFragment.getTabFragmentType().toString() + ")");
            fragmentType = bodyFragment.getTabFragmentType();
        }
        return(fragmentType);
    }

    public String getBodyFragmentTag() {
        // The empty string stands for "no body fragment", not for a real tag.
        String tag = "";
        if(bodyFragment != null) {
            Log2.logInfo("CONTAINER", "getBodyFragmentTag (" + bodyFragment.getFragmentTag() + ")");
            tag = bodyFragment.getFragmentTag();
        }
        return(tag);
    }


    public void setBodyFragment(final BaseFragment frag, final Intent i) {

        // In landscape every body change is added to the back stack. Only in portrait does the
        // class of the new fragment decide.
        Boolean backStack = true;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Class fragClass = frag.getClass();
            // Example: in portrait an OverviewDetailFragment gets a back-stack entry, while any
            // other fragment class replaces the body without one, so Back cannot return to the
            // previous body.
            if(fragClass == DebugSettingsFragment.class || fragClass == EventListDetailFragment.class ||
                    fragClass == OverviewDetailFragment.class ) {
                backStack = true;
            } else {
                backStack = false;
            }

        }
        setBodyFragmentWithBackStack(frag, i , backStack );
    }

    public void setBodyFragmentWithBackStack(final BaseFragment frag,
                              final Intent i, final boolean addToBackstack) {

        if (frag != null) {
            // The field and body type are updated before the tab check, so for MobileTopUp and
            // unsupported tabs bodyFragment changes even though no transaction is made.
            bodyFragment = frag;
            m_eBodyFragmentType = bodyFragment.getBodyFragmentType();
            Log2.logInfo("CONTAINER", "setBodyFragment (" + bodyFragment.getTabFragmentType().toString() + ") to: " + bodyFragment.getClass().getName());
            switch (bodyFragment.getTabFragmentType()) {
                case Call:
                case Message:
                    FragmentManager manager = getChildFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();

                    // Clear the back stack for these detail fragment combinations
                    BaseFragment fragment = (BaseFragment) manager.findFragmentById(R.id.body_pane);
                    if(fragment != null) {
                        try {

                            // Only the step DebugSettings to Overview and the step Overview to
                            // EventList keep the history. Any other move away from one of these
                            // three detail fragments pops every entry back to and including the
                            // first. Example: showing OverviewDetailFragment and switching to
                            // DebugSettingsFragment clears the whole stack first.
                            if((fragment.getClass() == DebugSettingsFragment.class && frag.getClass() != OverviewDetailFragment.class) ||
                                    (fragment.getClass() == OverviewDetailFragment.class && frag.getClass() != EventListDetailFragment.class) ||
                                    (fragment.getClass() == EventListDetailFragment.class)) {
                                // getBackStackEntryAt(0) throws when the stack is empty, and the
                                // catch below treats that as "nothing to clear".
                                manager.popBackStack(manager.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                            }
                        }
                        catch(Exception ex) {
                            Log2.logDebug("CONTAINER","Error: " + ex.getMessage());
                        }
                    }

                    // Tagging with the class name lets onCreateView find this body again through
                    // findFragmentByTag after a configuration change.
                    transaction.replace(R.id.body_pane, bodyFragment, bodyFragment.getClass().getName());
                    if(addToBackstack) {
                        transaction.addToBackStack(bodyFragment.getTag());
                    }
                    transaction.commit();

                    break;
                case MobileTopUp:
                    break;
                default:
                    Log2.logDebug("CONTAINER", " ******** setBodyFragment: Unsupported mTabFragmentType: " +
                            bodyFragment.getClass().getName() + ", " + bodyFragment.getTabFragmentType().toString() + " ********, Should not be possible!");
                    break;
            }
        } else {
            Log2.logError("CONTAINER", "setBodyFragment could not be set, BodyFragment is NULL.");
        }
    }

    public void setDetailFragment(final android.support.v4.app.Fragment frag) {
        if (bodyFragment != null) {
            Log2.logInfo("CONTAINER", "setDetailFragment (" + bodyFragment.getTabFragmentType().toString() + ")");
            // A null detail leaves everything unchanged, including the placeholder.
            if (frag != null) {
                if (emptyDetailPaneText != null) {
                    emptyDetailPaneText.setVisibility(View.GONE);
                }
                switch (bodyFragment.getTabFragmentType()) {
                    case Call:
                        break;
                    case Message:
                        // Only a Message tab shows details, and this cast requires its body to be
                        // a MessagesFragment. Call and MobileTopUp bodies ignore the detail.
                        MessagesFragment messagesFragment = (MessagesFragment) bodyFragment;
                        messagesFragment.showFragmentDetail(frag);
                        break;
                    case MobileTopUp:
                        break;
                    default:
                        Log2.logDebug("CONTAINER", " ******** setDetailFragment: Unsupported mTabFragmentType: " + bodyFragment.getClass().getName() + " ********, Should not be possible!");
                        break;
                }
            }
        } else {
            Log2.logError("CONTAINER", "setDetailFragment could not be set, BodyFragment is NULL.");
        }
    }

    @Override
    public void removeDetailFragment(final Intent intent) {
        if (bodyFragment != null) {
            Log2.logInfo("CONTAINER", "removeDetailFragment ( " + bodyFragment.getTabFragmentType().toString() + " )");
            // A null intent means nothing is removed. Call and Message bodies decide themselves
            // what the intent removes.
            if (intent!= null) {
                switch (bodyFragment.getTabFragmentType()) {
                    case Call:
                        bodyFragment.removeDetailFragment(intent);
                        break;
                    case Message:
                        bodyFragment.removeDetailFragment(intent);
                        break;
                    case MobileTopUp:
                        break;
                    default:
                        Log2.logDebug("CONTAINER", " ******** removeDetailFragment: Unsupported mTabFragmentType: " + bodyFragment.getClass().getName() + " ********, Should not be possible!");
                        break;
                }
            }
        } else {
            Log2.logError("CONTAINER", "removeDetailFragment could not be removed, BodyFragment is NULL.");
        }
    }

    public boolean isContainerVisible() {
        return visible;
    }

    @Override
    public void setVisibility(boolean v) {
        if (bodyFragment != null) {
            // With no body the flag keeps its old value. Becoming visible refreshes the body's
            // page, and becoming hidden triggers no call on the body.
            visible = v;
            Log2.logInfo("CONTAINER", "Refresh setVisibility (" + bodyFragment.getTabFragmentType().toString() + "), " + Boolean.toString(visible));
            if (visible) {
                bodyFragment.refreshPage(v);
            }
        } else {
            Log2.logError("CONTAINER", "setVisibility could not be set, BodyFragment is NULL.");
        }
    }

    @Override
    public boolean onBackPressed() {
        Boolean done = false;
        if(getChildFragmentManager().getBackStackEntryCount() > 0) {
            try {
                FragmentManager manager = getChildFragmentManager();
                // The pop runs immediately, not queued, so the lookup on the next line already
                // sees the fragment that the pop restored to body_pane.
                manager.popBackStackImmediate();
                bodyFragment =(BaseFragment)manager.findFragmentById(R.id.body_pane);
                // done stays false when the back stack was empty or the pop failed, which lets the
                // caller handle Back itself, for example by leaving the screen.
                done = true;
            } catch(Exception ex) {
                Log2.logDebug("CONTAINER", "onBackPressed() Failed -> error: " + ex.getMessage());
                done = false;
            }

        }
        if(bodyFragment != null && bodyFragment.getBodyFragmentType() == BodyFragmentType.Message) {
            // The placeholder comes back only for a Message body whose detail history is fully
            // unwound. Any other body keeps it hidden.
            if(emptyDetailPaneText != null && getChildFragmentManager().getBackStackEntryCount() == 0){
                Drawable watermark = ContextCompat.getDrawable(getBaseActivity(),R.drawable.ic_create_white_96dp);
                watermark.setColorFilter(ContextCompat.getColor(getBaseActivity(),R.color.Watermark), PorterDuff.Mode.SRC_IN);
                emptyDetailPaneText.setVisibility(View.VISIBLE);
            }
        } else {
            if(emptyDetailPaneText != null)
            {
                emptyDetailPaneText.setVisibility(View.GONE);
            }
        }
        Log2.logInfo("CONTAINER", "[" + this.getClass().getName() + "] onBackPressed > done: " + done);
        return done;
    }


    @Override
    public void hideMainPane() {
        // Body and center views are hidden only in portrait, but the placeholder is hidden in
        // every orientation.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(getView() != null) {
                View f = getView().findViewById(R.id.body_pane);
                View r = getView().findViewById(R.id.center_of_layout);

                if (f != null) f.setVisibility(View.GONE);
                if (r != null) r.setVisibility(View.GONE);
            }
        }

        if(emptyDetailPaneText != null) {
            emptyDetailPaneText.setVisibility(View.GONE);
        }
    }

    @Override
    public void showMainPane() {
        // Unlike hideMainPane there is no orientation check, so this also restores panes that were
        // hidden in portrait after a rotation.
        if(getView() != null) {
            View f = getView().findViewById(R.id.body_pane);
            View r = getView().findViewById(R.id.center_of_layout);

            if (f != null) f.setVisibility(View.VISIBLE);
            if (r != null) r.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies to the center view and detail_pane, not to body_pane. The value is passed straight
     * to setVisibility, so it should be View.VISIBLE, INVISIBLE or GONE.
     */
    public void setMainPaneVisibility(int visibility) {
        View v = getView();

        if (v != null) {
            View r = v.findViewById(R.id.center_of_layout);
            FrameLayout d = (FrameLayout) v.findViewById(R.id.detail_pane);

            if (r != null) r.setVisibility(visibility);
            if (d != null) d.setVisibility(visibility);
        }
    }

    /**
     * The footer this sets is the same one onKeyboardVisibilityChanged hides and shows, so a later
     * keyboard change overrides the value set here.
     */
    public void setFooterVisibility(int visibility) {
        View v = getView();

        if (v != null) {
            v = v.findViewById(R.id.footer_pane);
            if (v != null) v.setVisibility(visibility);
        }
    }

}
