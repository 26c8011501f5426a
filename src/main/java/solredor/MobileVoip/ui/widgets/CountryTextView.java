/*
 * Token autocomplete field for picking countries, with a suggestion list rebuilt on every text
 * change. On first use, onTextChanged loads the country list from the application's config
 * storage. It filters that list by word prefix or code prefix and installs a new DropdownAdapter
 * holding the matches. Loading, adapter replacement and refresh each run between CLock's myLock
 * and myUnlock, with the unlock in finally. All three share the countries cache and the public
 * adapter field.
 */
package solredor.MobileVoip.ui.widgets;

import GarleLin.CLock;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import solredor.MobileVoip.adapters.DropdownAdapter;
import solredor.MobileVoip.account.ConfigStorage;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.trace.Log2;
import com.tokenautocomplete.TokenCompleteTextView;
import solredor.VoipJumper.R;

import java.util.ArrayList;

public class CountryTextView extends TokenCompleteTextView {

    /**
     * Cache of every country, filled by loadCountries only while it is null. Later changes in
     * config storage are therefore not picked up.
     */
    private ArrayList<ConfigStorage.CountryInfo> countries = null;
    /**
     * A new instance replaces this on each text change while the view has a parent; refresh
     * notifies whichever one is current.
     */
    public DropdownAdapter adapter = null;

    @Override
    protected Object defaultObject(String completionText) {
        return createCountry(completionText);
    }

    @Override
    protected View getViewForObject(Object object) {
        return createView((ConfigStorage.CountryInfo)object);
    }

    public CountryTextView(Context context) {
        super(context);
    }

    public CountryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountryTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected View createView(ConfigStorage.CountryInfo countryInfo) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView view = (TextView) l.inflate(R.layout.countrylistview_selected, (ViewGroup) getParent(), false);
        view.setText(countryInfo.name);
        return view;
    }

    @Override
    protected void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        super.onTextChanged(charSequence, i, i1, i2);

        ArrayList<ConfigStorage.CountryInfo> suitableCountries = new ArrayList<ConfigStorage.CountryInfo>();

        // Loading happens lazily here, so the first text change needs getContext() to be an
        // Activity whose application is a MobileVoipApplication.
        if (countries == null) {
            loadCountries();
        }

        String s = charSequence.toString();

        // Empty input skips filtering and offers every cached country.
        if (s != null && !s.isEmpty()) {
            // Matching is a case-insensitive prefix test on each space-separated word. Typing
            // "kin" matches "United Kingdom" through its second word, while "ted" matches no word
            // there.
            for (ConfigStorage.CountryInfo country : countries) {

                // check all words in the CountryName
                String[] countryNames = country.name.split(" ");

                boolean isContained = false;

                // check every word separately
                for (String countryName : countryNames) {
                    if (countryName.toLowerCase().startsWith(s.toLowerCase())) {
                        suitableCountries.add(country);
                        isContained = true;
                        break;
                    }
                }

                // If a word of the name wasn't relevant, check the country code
                if (isContained == false) {
                    // This runs only when no word matched, so a country that matches by both name
                    // and code is added once.
                    if (country.code.toLowerCase().startsWith(s.toLowerCase())) {
                        suitableCountries.add(country);
                    }
                }
            }

        } else {
            // If input is empty show the full list

            suitableCountries.addAll(countries);
        }

        // Adapter failures are logged at debug level and swallowed, so text editing carries on.
        try {
            updateAdapter(suitableCountries, true);
        } catch (Throwable t) {
            Log2.logDebug("EXCEPTION", t.toString());
        }
    }

    protected ConfigStorage.CountryInfo createCountry(String completionText) {
        // The typed text is wrapped as a CountryInfo, with 0 and null as the other two constructor
        // arguments.
        return new ConfigStorage.CountryInfo(completionText, 0, null);
    }

    // ********************************************************************************************
    // Helpers
    // ********************************************************************************************

    private MobileVoipApplication getApplication() {
        // The view's context must be an Activity; any other context fails the cast.
        return ((MobileVoipApplication) ((Activity) getContext()).getApplication());
    }

    private void loadCountries() {
        // The lock is taken before the cache is replaced. Because myUnlock is in finally, an
        // exception from config storage still releases it.
        CLock.getInstance().myLock();
        try {
            countries = new ArrayList<ConfigStorage.CountryInfo>();

            // Add countrySuggestions to list
            countries.addAll(getApplication().configStorage.getCountries());
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    private void updateAdapter(ArrayList<ConfigStorage.CountryInfo> suitableCountries, boolean isCountryList) {
        CLock.getInstance().myLock();
        try {
            // While the view is detached, the adapter is left unchanged even when a list is given.
            if (getParent() != null) {
                if (suitableCountries != null) {
                    // Update View

                    adapter = new DropdownAdapter(getContext(), R.layout.dropdown_item, suitableCountries);
                    setAdapter(adapter);
                } else {
                    setAdapter(null);
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Redraws the suggestions from the current adapter without filtering again. Before the first
     * adapter has been created, it does nothing.
     */
    public void refresh()
    {
        CLock.getInstance().myLock();
        try {
            if (adapter != null){
                adapter.notifyDataSetChanged();
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }
}
