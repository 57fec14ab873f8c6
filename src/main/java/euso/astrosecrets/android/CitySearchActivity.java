package euso.astrosecrets.android;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import euso.astrosecrets.android.calendar.City;
import euso.astrosecrets.android.widget.SuggestionAdapter;
import net.astrosecret.woman.R;

/**
 * Searches a city by name through the profile service and returns the chosen one as
 * "citySearchResult".
 */
public class CitySearchActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = CitySearchActivity.class.getName();

    private SuggestionAdapter adapter;
    private View errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_search_activity);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setTitle(getIntent().getStringExtra("citySearchTitle"));

        errorView = findViewById(R.id.city_search_error);

        adapter = new SuggestionAdapter(this, android.R.layout.simple_dropdown_item_1line);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                errorView.setVisibility(adapter.isFailed() ? View.VISIBLE : View.GONE);
            }
        });

        AutoCompleteTextView searchText = (AutoCompleteTextView) findViewById(R.id.city_search_text);
        // The adapter searches from two letters on.
        searchText.setThreshold(2);
        searchText.setAdapter(adapter);
        searchText.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        City city = adapter.getResult(position);
        Intent result = new Intent();
        result.putExtra("citySearchResult", city);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
