/*
 * Shows a calendar one year per page in a ViewPager, seeded with the current year, with a legend
 * grid below it. onCreate moves to the year of the "selectedDateTime" extra and makes sure
 * onPageSelected runs once, so the title and year-offset analytics are set for the first page.
 * Leaving through back, up or finishWithTransition plays the same animation pair. finishWithResult
 * returns a chosen date as RESULT_OK, optionally after a subscription confirm dialog whose answer
 * arrives in onConfirm or onCancel with request code 1.
 */
package euso.astrosecrets.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;

import java.util.Calendar;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;
import euso.astrosecrets.android.widget.ConfirmDialogFragment;
import net.astrosecret.woman.R;

/**
 * Activity for displaying single year.
 */
public class SingleYearActivity extends AppCompatActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener, ConfirmDialogFragment.OnConfirmListener {
    private static final String logTag = SingleYearActivity.class.getName();

    /**
     * Animation pair passed to overridePendingTransition on each exit path; it is applied right
     * after finish or super.onBackPressed to replace the default transition.
     */
    private static int enterAnim = R.anim.anim_scale_in;
    private static int exitAnim = R.anim.anim_slide_out;

    private ViewPager viewPager;
    private YearsPagerAdapter yearsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_year_activity);
        Log.d(logTag, "onCreate(): savedInstance: " + savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_HOME_AS_UP);

        viewPager = (ViewPager) findViewById(R.id.years_view_pager);
        viewPager.setOnPageChangeListener(this);
        // Keeps one page on each side of the current year alive, so an adjacent year is already
        // built when swiped to.
        viewPager.setOffscreenPageLimit(1);

        // Update pager adapter for current year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        yearsAdapter = new YearsPagerAdapter(getSupportFragmentManager(), year);
        viewPager.setAdapter(yearsAdapter);

        GridView legendGrid = (GridView) findViewById(R.id.astro_legend_grid);
        legendGrid.setAdapter(new LegendAdapter(this, LegendAdapter.zeroEvents));

        // Navigate pager to selected date year.
        DateTime dateTime = (DateTime) getIntent().getSerializableExtra("selectedDateTime");
        // With no extra the pager stays on position 0; otherwise the adapter maps the year to its
        // page.
        int position = dateTime != null ? yearsAdapter.getPositionForYear(dateTime.getYear()) : 0;
        if (position != viewPager.getCurrentItem()) {
            viewPager.setCurrentItem(position);
        } else {
            // If the initial position is 0, then the page selected listener will not be called, and
            // the initial title will not be displayed correctly. In that case, call this manually.
            onPageSelected(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            overridePendingTransition(enterAnim, exitAnim);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * The result is set before either branch, so RESULT_OK with the date is returned whether the
     * activity finishes now or later from onCancel; only onConfirm overwrites it with
     * RESULT_CANCELED.
     */
    protected void finishWithResult(DateTime selectedDateTime, boolean showDialog) {
        Intent result = new Intent();
        result.putExtra("selectedDateTime", selectedDateTime);
        setResult(RESULT_OK, result);

        if (showDialog) {
            // Request code 1 must match the checks in onConfirm and onCancel.
            ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(
                    1 /*request code*/,
                    R.string.subscription_required, false,
                    R.string.dialog_button_cancel, R.string.subscription_activity_title);
            confirmDialog.show(getSupportFragmentManager(), "trialConfirmDialog");
        } else {
            finishWithTransition();
        }
    }

    protected void finishWithTransition() {
        finish();
        overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Maps the page back to a year, the inverse of getPositionForYear used in onCreate.
        int year = yearsAdapter.getYearAtPosition(position);
        Log.d(logTag, "onPageSelected: " + position + ", year: " + year);
        updateTitle(year, position);
        trackYearSelection(year);
    }

    private void trackYearSelection(int year) {
        // The offset is measured against today's year in the default time zone, not against the
        // adapter's starting year.
        int currentYear = DateTime.today(TimeZone.getDefault()).getYear();
        int yearOffset = year - currentYear;
        AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);
        // Buckets the offset: 0 logs the current-year event, 1 to 4 the near event, 5 or more the
        // far event. A past year, such as offset -1, logs nothing. A year three ahead gives offset
        // 3, which lands in the 1 to 4 bucket.
        if (yearOffset == 0) {
            tracker.logEventOnce("yearsCurrent", true);
        } else if (yearOffset >= 1 && yearOffset < 5) {
            tracker.logEventOnce("yearsNext1", true);
        } else if (yearOffset >= 5) {
            tracker.logEventOnce("yearsNext5", true);
        }
    }

    private void updateTitle(int year, int position) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(String.valueOf(year));
    }

    @Override
    public void onConfirm(int requestCode, boolean remember) {
        if (requestCode == 1) {
            // Switch to subscription manager.
            Intent intent = new Intent(SingleYearActivity.this, SubscriptionActivity.class);
            startActivity(intent);
            // The subscription screen is started first; then this activity reports cancellation,
            // so the caller does not act on the date set in finishWithResult.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onCancel(int requestCode) {
        if (requestCode == 1) {
            finishWithTransition();
        }
    }

}
