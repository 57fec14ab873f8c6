// Stand-in for the month page fragment of the Caldroid month-calendar library variant the app was
// written on (the served Caldroid 3.0.1 lacks these members), written from the app's calls.
package com.roomorama.caldroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hirondelle.date4j.DateTime;

/**
 * One month page: a tooltip line above a seven-column grid of dates. Month and year come from the
 * arguments "month" and "year".
 */
public class DateGridFragment extends Fragment {

    private CaldroidGridAdapter adapter;
    private TextView tooltip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final CaldroidFragment calendar = (CaldroidFragment) getParentFragment();
        adapter = calendar.getNewDatesGridAdapter(getArguments().getInt("month"), getArguments().getInt("year"));

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        tooltip = new TextView(getActivity());
        tooltip.setVisibility(View.GONE);
        layout.addView(tooltip, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        GridView grid = new GridView(getActivity());
        grid.setNumColumns(7);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                calendar.dateClicked((DateTime) adapter.getItem(position), DateGridFragment.this);
            }
        });
        layout.addView(grid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    /**
     * Hook to (re)load the page's data.
     */
    protected void loadData() {
    }

    /**
     * Refreshes the grid; the tooltip stays only while an error is shown.
     */
    public void refreshView(boolean showsError, boolean autoResize) {
        if (!showsError) {
            tooltip.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The grid adapter, null until the view exists.
     */
    public CaldroidGridAdapter getGridAdapter() {
        return adapter;
    }

    /**
     * Shows a tooltip text above the grid.
     */
    public void showTooltip(String text) {
        tooltip.setText(text);
        tooltip.setVisibility(View.VISIBLE);
    }
}
