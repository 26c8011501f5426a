/*
 * Shared controller that binds the dialer, contacts and history image buttons of whichever
 * fragment was attached last. It highlights the button matching that fragment's body type and
 * turns button clicks into tab changes. attach looks the buttons up in the fragment's view,
 * installs listeners that all funnel into handleClick, and calls updateSelection. handleClick and
 * goToTab walk up the fragment's parents to a CallTabControlFragment and ask it to switch tabs.
 * All state lives in the single instance, so a later attach replaces the fragment and buttons that
 * earlier listeners read.
 */
package solredor.MobileVoip.ui.widgets;

import android.graphics.PorterDuff;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;

import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.CallTabControlFragment;
import solredor.VoipJumper.R;

/*
This class manages the behaviour of the three tab buttons (dialer, contacts and history).
 */
public class TabButtonsController {
    /**
     * Created on first getInstance call and reused afterwards. Its fields keep the last attached
     * fragment's views until the next attach.
     */
    private static TabButtonsController instance = null;

    private TabButtonsController() {
        // Exists only to defeat instantiation.
    }

    public static TabButtonsController getInstance() {
        if (instance == null) {
            instance = new TabButtonsController();
        }
        return instance;
    }

    /**
     * These stay null until attach finds them; updateSelection and handleClick read whatever
     * values were set last.
     */
    private ImageButton dialerButton = null;
    private ImageButton contactsButton = null;
    private ImageButton historyButton = null;
    private BaseFragment fragment = null;

    /**
     * The fragment's view must already exist, since getView() is dereferenced directly. Passing
     * null clears the fragment but leaves the earlier buttons in place. Those buttons get fresh
     * listeners and no highlight change.
     */
    public void attach(BaseFragment fragment) {

        this.fragment = fragment;

        if (this.fragment != null) {
            dialerButton = (ImageButton) this.fragment.getView().findViewById(R.id.imagebuttondialer);
            contactsButton = (ImageButton) this.fragment.getView().findViewById(R.id.imagebuttoncontacts);
            historyButton = (ImageButton) this.fragment.getView().findViewById(R.id.imagebuttonhistory);
        }

        if (dialerButton != null) {
            dialerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log2.logInfo("CONTAINER", "[" + this.getClass().getName() + "] > onClick() -> Goto Dialpad");
                    // Each listener passes the clicked view's id, so handleClick chooses the tab
                    // by id rather than by which listener ran.
                    handleClick(view.getId());
                }
            });
        }

        if (contactsButton != null) {
            contactsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log2.logInfo("CONTAINER", "[" + this.getClass().getName() + "] > onClick() -> Goto Contacts (id: ");
                    handleClick(view.getId());
                }
            });
        }

        if (historyButton != null) {
            historyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log2.logInfo("CONTAINER", "[" + this.getClass().getName() + "] > onClick() -> Goto History");
                    handleClick(view.getId());
                }
            });
        }

        // This runs after the listeners are set, so the highlight reflects the newly attached
        // fragment immediately.
        updateSelection();
    }

    private void updateSelection() {

        if (fragment != null) {

            // Each of the Dialer, Contacts and History cases dereferences all three buttons, so
            // the layout must contain all three. Any other body type changes nothing.
            switch (fragment.getBodyFragmentType()) {
                case Dialer:

                    dialerButton.setSelected(true);
                    contactsButton.setSelected(false);
                    historyButton.setSelected(false);

                    // mutate() gives this button its own drawable state, so the tint does not
                    // spread to other views sharing that drawable. The selected button gets
                    // HeaderIcon and the other two get FooterIcon.
                    dialerButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.HeaderIcon), PorterDuff.Mode.SRC_ATOP);
                    contactsButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);
                    historyButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);
                    break;
                case Contacts:

                    dialerButton.setSelected(false);
                    contactsButton.setSelected(true);
                    historyButton.setSelected(false);

                    dialerButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);
                    contactsButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.HeaderIcon), PorterDuff.Mode.SRC_ATOP);
                    historyButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);
                    break;
                case History:

                    dialerButton.setSelected(false);
                    contactsButton.setSelected(false);
                    historyButton.setSelected(true);

                    dialerButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);
                    contactsButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);
                    historyButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(fragment.getContext(), R.color.HeaderIcon), PorterDuff.Mode.SRC_ATOP);
                    break;
                default:
                    break;
            }
        }
    }

    private void handleClick(int id) {

        // The search starts from the attached fragment's parent, not from the fragment itself.
        CallTabControlFragment parentFragment =
                (CallTabControlFragment) findAncestorOfType(fragment, CallTabControlFragment.class);

        // Without a CallTabControlFragment ancestor, the click is ignored.
        if (parentFragment != null) {

            if (dialerButton != null && id == dialerButton.getId()) {

                parentFragment.goToTab(BodyFragmentType.Dialer);
            } else if (contactsButton != null && id == contactsButton.getId()) {

                parentFragment.goToTab(BodyFragmentType.Contacts);
            } else if (historyButton != null && id == historyButton.getId()) {

                parentFragment.goToTab(BodyFragmentType.History);
            } else {

                // An id matching none of the three bound buttons raises an exception here instead
                // of changing tabs.
                throw new ClassCastException("Button " + Integer.toString(id) + " not implemented");
            }
        }
    }

    /**
     * Works from any fragment, not only the attached one. The lookup result is used without a null
     * check, so fragment must sit somewhere below a CallTabControlFragment.
     */
    public void goToTab(Fragment fragment, BodyFragmentType bodyFragmentType) {

        CallTabControlFragment parentFragment =
                (CallTabControlFragment) findAncestorOfType(fragment, CallTabControlFragment.class);

        parentFragment.goToTab(bodyFragmentType);
    }

    /**
     * Walks getParentFragment() upward from startFragment's parent and returns the first fragment
     * whose class is exactly classOfAncestor; subclasses do not match. Example: for Dialer inside
     * Wrapper inside CallTabControlFragment, Wrapper is skipped and the outer fragment is
     * returned. Running off the top returns null, and any match must also be a BaseFragment.
     */
    private BaseFragment findAncestorOfType(Fragment startFragment, Class<?> classOfAncestor) {

        Fragment result = startFragment.getParentFragment();

        if (result == null) {

            return (BaseFragment) null;
        }

        do {

            if ((result instanceof Fragment) && (result.getClass() == classOfAncestor)) {

                return (BaseFragment) result;
            } else {

                result = result.getParentFragment();
            }
        } while (result != null);

        return (BaseFragment) result;
    }
}
