/*
 * Builds the header bar of the contacts container, with a search field, an add-contact button and
 * a filter button. The search button reveals an input field, and each real change to its text is
 * broadcast as a contact-filter change. The add button opens the system screen for inserting a
 * contact, and the filter button clears the search and opens a ContactFilterPopup positioned from
 * the button's on-screen location. The typed text is also kept in a static field, and refreshPage
 * (run from onCreateView and onResume) passes through showActionBarButtons2 to restore that text
 * and show the field again when it is non-empty. Each button click records an analytics event
 * through mTracker.
 */
package solredor.MobileVoip.ui.fragments.container;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.ContactFilterPopup;
import solredor.MobileVoip.trace.Log2;
import solredor.VoipJumper.R;

public class ContainerHeaderFragment extends BaseFragment
{
    private ImageButton searchButton;
    private ImageButton addContactButton;
    private ImageButton filterContactButton;
    private EditText searchInput;

    private ContactFilterPopup filterPopup;

    /**
     * Static, so the text outlives this fragment instance and its view, and is shared by all
     * instances. It is written on every text change, including a clear to an empty string, and
     * read back in showActionBarButtons2.
     */
    private static String lastSearchText;

    public static final ContainerHeaderFragment newInstance()
    {
        Log2.logInfo("CONTAINER", "ContainerHeaderFragment > newInstance");
        ContainerHeaderFragment ret = new ContainerHeaderFragment();
        return ret;
    }

    public ContainerHeaderFragment()
    {
        super();
        Log2.logInfo("CONTAINER", "Constructor Container Footer Fragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the group
        // itself.
        View view = inflater.inflate(getLayoutIds(), group, false);

        searchButton = (ImageButton) view.findViewById(R.id.imagebuttonsearch);
        searchButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));
        searchInput = (EditText) view.findViewById(R.id.edittextsearchinput);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log2.logInfo("CONTAINER", "[" + this.getClass().getName() + "] > onClick() -> Search Contact");

                // Making the field visible and requesting focus fires the focus listener below,
                // which opens the soft keyboard.
                searchInput.setVisibility(View.VISIBLE);
                searchInput.requestFocus();

                // Track the event.
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SearchContact),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
            }
        });

        // Add a focus listener
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss the field is hidden only when it is empty, so a typed filter stays
                // on screen. The keyboard is hidden in both cases, which needs getActivity() to be
                // non-null, i.e. the fragment must still be attached.
                if(!hasFocus) {
                    searchInput.clearFocus();
                    if (searchInput.getText() == null || searchInput.getText().length() == 0) {
                        searchInput.setVisibility(View.GONE);
                    }
                    // Hide the keyboard, called from a non-Activity.
                    InputMethodManager imm = (InputMethodManager) ContainerHeaderFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                } else {
                    // Show the keyboard.
                    InputMethodManager imm = (InputMethodManager) ContainerHeaderFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            // Holds the text from just before the current edit, so afterTextChanged can tell a
            // real change from a setText with the same value.
            private String previousText = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log2.logInfo("CONTAINER", "[" + this.getClass().getName() + "] > onTextChanged() -> s: '" + s + "' before: " + before + ", count: " + count);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
                Log2.logInfo("CONTAINER", "[" + this.getClass().getName() + "] > beforeTextChanged() -> s: '" + s + "' count: " + count + ", after: " + after);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log2.logInfo("CONTAINER", "[" + this.getClass().getName() + "] > afterTextChanged() -> old: '" + previousText + "', new: '" + s.toString() + "'" );
                // Saved before the comparison, so the static copy follows the field even when no
                // broadcast is sent.
                lastSearchText = s.toString();

                // A broadcast goes out only when the text really differs. For example, restoring
                // "ab" into a freshly inflated empty field compares "" with "ab" and broadcasts
                // SearchText "ab". Setting "ab" over an existing "ab" sends nothing.
                if (previousText.compareTo(s.toString()) != 0) {
                    Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED");

                    boolean update = true;

                    // UpdateContacts is always true here, and SearchText carries the whole current
                    // text, not just the change.
                    intent.putExtra("UpdateContacts", update);
                    intent.putExtra("SearchText", s.toString());

                    ContainerHeaderFragment.this.getBaseActivity().sendBroadcast(intent);
                }
            }
        });

        addContactButton = (ImageButton) view.findViewById(R.id.imagebuttoncontactadd);
        addContactButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));
        addContactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log2.logInfo("CONTAINER", "[" + this.getClass().getName() + "] > onClick() -> Add Contact");

                // Opens the system wizard for creating a new contact.
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                // The intent is checked for a handler before starting it, and the catch also
                // covers the handler going away between the check and the start. Both failure
                // paths show the same message, only with a longer duration in the catch.
                if (BaseActivity.canResolveIntent(ContainerHeaderFragment.this.getBaseActivity(), intent))
                {
                    try
                    {
                        // Track the event.
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_AddContact),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L);

                        getBaseActivity().startActivity(intent);
                    }
                    catch (ActivityNotFoundException anfe)
                    {
                        getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.AppUserControl_OpenCreateNewContactWizardFailed), Toast.LENGTH_LONG, 0);
                    }
                }
                else
                {
                    // TOAST notification: No app for handling user request
                    getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.AppUserControl_OpenCreateNewContactWizardFailed), Toast.LENGTH_SHORT, 0);
                }
            }
        });

        // A new popup is created each time the view is created, and onPause dismisses it. onPause
        // therefore relies on onCreateView having run first.
        filterPopup = ContactFilterPopup.newInstance(getBaseActivity());
        filterContactButton = (ImageButton) view.findViewById(R.id.imagebuttoncontactfilter);
        filterContactButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));
        filterContactButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Log2.logInfo("CONTAINER", "[" + this.getClass().getName() + "] > onClick() -> Filter Contact");

                // Clearing the text fires the watcher. If the field held "ab", previousText "ab"
                // differs from "", so a broadcast with an empty SearchText goes out and
                // lastSearchText becomes "".
                searchInput.setText("");
                searchInput.setVisibility(View.GONE);

                int[] xy = new int[2];
                // getLocationOnScreen returns screen coordinates, so the status bar height is
                // subtracted from the y value. For a button at screen x 600, y 100, width 48, with
                // a 24-pixel status bar, show receives 76 and 648, the button's right edge.
                int headerPos = ContainerHeaderFragment.this.getStatusBarHeight();
                view.getLocationOnScreen(xy);

                // Track the event.
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ContactsFilter),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);

                filterPopup.show(xy[1] - headerPos, xy[0] + view.getWidth(), view.getHeight(), ContainerHeaderFragment.this.getNavigationBarHeight());
            }
        });

        // Runs before the view is returned so the buttons and the restored search text are set up
        // on first display. onResume repeats it.
        refreshPage(true);

        return view;
    }

    public void onResume()
    {
        super.onResume();

        Log2.logInfo("CONTAINER", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() > ");

        refreshPage(true);
    }

    public void onPause()
    {
        super.onPause();

        Log2.logInfo("CONTAINER", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() > ");

        // Dismissed on pause so the popup does not stay over the window after the fragment leaves
        // the foreground.
        filterPopup.dismiss();
    }

    public void refreshPage(boolean visible)
    {
        // With visible false the method returns before super.refreshPage, so neither the base
        // class nor the buttons are refreshed.
        if (!visible)
        {
            return ;
        }
        super.refreshPage(visible);

        // The Intent is never sent. It only carries the visibility flags as extras into
        // showActionBarButtons2, and here every flag is true, so all three buttons are shown.
        Intent intent = new Intent();

        intent.putExtra("ShowActionBarButtons", true);
        intent.putExtra("SearchButtonVisible", true);
        intent.putExtra("AddContactButtonVisible", true);
        intent.putExtra("FilterContactButtonVisible", true);

        showActionBarButtons2(intent);
    }

    private void showActionBarButtons2(Intent intent)
    {
        if (intent == null)
        {
            Log2.logDebug("MobileVOIP", "Missing intent for showing ActionBar Buttons");
            return;
        }

        // Each flag defaults to false, so a missing extra hides its button.
        Boolean SearchButtonsVisibility = intent.getBooleanExtra("SearchButtonVisible", false);
        Boolean addContactButtonVisibility = intent.getBooleanExtra("AddContactButtonVisible", false);
        Boolean filterContactButtonVisibility = intent.getBooleanExtra("FilterContactButtonVisible", false);

        // The field is hidden first and shown again below only when there is saved text to
        // restore.
        searchInput.setVisibility(View.GONE);

        Log2.logInfo("CONTAINER", "[" + this.getClass().getName() +
                        "] > showActionBarButtons() > search: " + Boolean.toString(SearchButtonsVisibility) +
                        ", add contact: " + Boolean.toString(addContactButtonVisibility) +
                        ", filter contact: " + Boolean.toString(filterContactButtonVisibility));

        if (SearchButtonsVisibility)
        {
            searchButton.setVisibility(View.VISIBLE);
            String SearchText = lastSearchText;

            Log2.logError("SEARCH", "SearchText: " + SearchText);

            if (SearchText == null || SearchText.length() == 0)
            {
                searchInput.setVisibility(View.GONE);
            }
            else
            {
                // setText fires the TextWatcher, which broadcasts only if the restored text
                // differs from what the field already holds.
                searchInput.setText(SearchText);
                searchInput.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // When search is turned off, the messages view's contact filter is also reset to
            // empty, so no stale filter stays applied.
            getApp().messagesView.setContactFilter("");

            searchButton.setVisibility(View.GONE);
        }

        if (addContactButtonVisibility)
        {
            addContactButton.setVisibility(View.VISIBLE);

        }
        else
        {
            addContactButton.setVisibility(View.GONE);
        }

        if (filterContactButtonVisibility)
        {
            filterContactButton.setVisibility(View.VISIBLE);
        }
        else
        {
            filterContactButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false before onCreateView has run (searchInput still null) or when the field is
     * empty. Any non-empty text, even whitespace, counts as search text.
     */
    public boolean hasSearchText()
    {
        if (searchInput != null)
        {
            Editable ed = searchInput.getText();
            if (ed != null)
            {
                String text = ed.toString();
                return !text.isEmpty();
            }
        }
        return false;
    }

    /**
     * Static so the layout can be resolved without an instance. onCreateView inflates from it.
     */
    public static int getLayoutIds()
    {
        return R.layout.fragment_container_header;
    }
}
