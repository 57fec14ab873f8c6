/*
 * Feeds city suggestions to an autocomplete field. Once at least two characters are typed, the
 * filter calls ProfileApi.searchCities on the filter's worker thread and turns the returned
 * id-to-name map into City objects. It then passes the list to updateResults on the UI thread. The
 * adapter overrides count and item lookups to serve from its results list, synchronizing on
 * itself. A failed lookup sets the failed flag and empties the list.
 */
package euso.astrosecrets.android.widget;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import euso.astrosecrets.android.calendar.City;
import euso.astrosecrets.android.calendar.ProfileApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SuggestionAdapter extends ArrayAdapter implements Filterable {

    private static final String tag = SuggestionAdapter.class.getName();

    /**
     * True after the last completed search produced no map; the next successful search resets it.
     */
    private boolean failed = false;
    private List<City> results = new ArrayList<>();
    private SuggestionFilter suggestionFilter = new SuggestionFilter(this);


    /**
     * Static, so it reaches the adapter only through the explicit field.
     */
    private static class SuggestionFilter extends Filter {

        private SuggestionAdapter adapter;

        public SuggestionFilter(SuggestionAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<City> results = new ArrayList<>();

            // A null constraint or one shorter than two characters gives an empty list, not a
            // failure, so suggestions clear without setting failed.
            if (constraint != null && constraint.length() >= 2) {
                Map<Integer, String> map = null;
                try {
                    map = ProfileApi.searchCities(constraint.toString());
                } catch (Exception ex) {
                    Log.e(tag, ex.getMessage(), ex);
                }
                // A null map means the search threw or returned null; results becomes null so that
                // publishResults marks a failure.
                if (map != null) {
                    for (Map.Entry<Integer, String> entry : map.entrySet()) {
                        results.add(new City(entry.getKey(), entry.getValue()));
                    }
                } else {
                    results = null;
                }
            }
            FilterResults res = new FilterResults();
            res.values = results;
            // Example: three cities found gives a count of 3; a failure gives a count of 0 with
            // null values.
            res.count = (results != null ? results.size() : 0);
            return res;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // values is always either the list built in performFiltering or null.
            adapter.updateResults((List<City>) results.values);
        }
    }

    public SuggestionAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public int getCount() {
        synchronized (this) {
            return results.size();
        }
    }

    @Override
    public Object getItem(int i) {
        // Returns the city name, so the text field shows and inserts the name; getResult gives the
        // full City.
        return this.getText(i);
    }

    public String getText(int index) {
        synchronized (this) {
            // An index past the end returns null instead of throwing.
            if (results.size() > index) return results.get(index).cityName;
            return null;
        }
    }

    public City getResult(int index) {
        synchronized (this) {
            if (results.size() > index) return results.get(index);
            return null;
        }
    }

    public boolean isFailed() {
        return failed;
    }

    private void updateResults(List<City> results) {
        synchronized (this) {
            if (results != null) {
                failed = false;
                // The filter's new list replaces the old one; it is not copied into it.
                this.results = results;
            } else {
                failed = true;
                // On failure, the current list is emptied in place.
                this.results.clear();
            }
            // Tells the attached view to re-read the count and items.
            notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {
        return suggestionFilter;
    }
}
