package solredor.MobileVoip.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import solredor.MobileVoip.account.ConfigStorage;

import java.util.ArrayList;

/**
 * Suggestion list of the country field. CountryTextView has already picked the countries that
 * match the input, so the filter keeps them all; each row shows the country name (its toString).
 */
public class DropdownAdapter extends ArrayAdapter<ConfigStorage.CountryInfo> {

    private final ArrayList<ConfigStorage.CountryInfo> countries;

    public DropdownAdapter(Context context, int resource, ArrayList<ConfigStorage.CountryInfo> countries) {
        super(context, resource, countries);
        this.countries = countries;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.values = countries;
                results.count = countries.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }
        };
    }
}
