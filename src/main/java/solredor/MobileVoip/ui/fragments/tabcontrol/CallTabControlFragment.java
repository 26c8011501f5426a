package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.ui.fragments.container.CallHistoryFragment;
import solredor.MobileVoip.ui.fragments.container.ContactsFragment;
import solredor.MobileVoip.ui.fragments.container.ContainerFragment;
import solredor.MobileVoip.ui.fragments.container.DialerFragment;
import solredor.VoipJumper.R;

/**
 * The Call tab: a container whose body is the dialer, the contacts or the call history, switched by
 * the footer buttons of those bodies (TabButtonsController). The chosen body is kept in the
 * arguments ("SelectedTab", written by ContainerFragment.onPause) and shown again when the view is
 * rebuilt; the dialer is the first.
 */
public class CallTabControlFragment extends ContainerFragment {

    public CallTabControlFragment() {
        m_eTabFragmentType = TabFragmentType.Call;
        m_eBodyFragmentType = BodyFragmentType.Dialer;
    }

    public static CallTabControlFragment newInstance(TabFragmentType type) {
        CallTabControlFragment f = new CallTabControlFragment();
        Bundle bdl = new Bundle();
        bdl.putSerializable("TabFragmentType", type);
        f.setArguments(bdl);
        return f;
    }

    public static int getLayoutIds() {
        return R.layout.fragment_call_tabcontrol;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.logInfo("CONTAINER", "[" + this.getClass().getName() + "] >>>>>>>>  onCreateView() <<<<<<<<<<");

        setHasOptionsMenu(true);
        View view = inflater.inflate(getLayoutIds(), container, false);

        BodyFragmentType selectedTab = null;
        Bundle bdl = getArguments();
        if (bdl != null) {
            selectedTab = (BodyFragmentType) bdl.getSerializable("SelectedTab");
        }
        goToTab(selectedTab != null ? selectedTab : BodyFragmentType.Dialer);

        return view;
    }

    /**
     * Shows the body of the given type in body_pane, reusing the one the child manager holds.
     * Types other than Contacts and History show the dialer.
     */
    public void goToTab(BodyFragmentType bodyFragmentType) {
        Class<? extends BaseFragment> bodyClass;
        switch (bodyFragmentType) {
            case Contacts:
                bodyClass = ContactsFragment.class;
                break;
            case History:
                bodyClass = CallHistoryFragment.class;
                break;
            default:
                bodyClass = DialerFragment.class;
                break;
        }

        BaseFragment body = (BaseFragment) getChildFragmentManager().findFragmentByTag(bodyClass.getName());
        if (body == null) {
            try {
                body = bodyClass.newInstance();
            } catch (Throwable t) {
                Log2.logDebugWithError("CONTAINER", "Could not create fragment", t);
                return;
            }
        }

        setBodyFragmentWithBackStack(body, null, false);
    }

    /**
     * The body handles back first (Contacts and History close their detail screens), then the
     * container pops its own back stack.
     */
    @Override
    public boolean onBackPressed() {
        BaseFragment body = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.body_pane);
        if (body != null && body.onBackPressed()) {
            return true;
        }
        return super.onBackPressed();
    }
}
