/*
 * Shows swipeable welcome pages with a circle indicator and a button that leads on. In normal mode
 * the button starts ProfileActivity for a result and finishes with RESULT_OK once the profile is
 * confirmed. In user guide mode, set by the "welcomeModeUserGuide" extra, the button just closes
 * the pages.
 */
package euso.astrosecrets.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.viewpagerindicator.CirclePageIndicator;

import net.astrosecret.woman.R;

/**
 * Welcome pages shown to the user, leading to the profile activity.
 */
public class WelcomeActivity extends AppCompatActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private static final String logTag = WelcomeActivity.class.getName();

    private ViewPager welcomePager;
    private PagerAdapter pagerAdapter;
    private Button getStartedButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        welcomePager = (ViewPager) findViewById(R.id.welcome_view_pager);
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        welcomePager.setAdapter(pagerAdapter);

        CirclePageIndicator pagerIndicator = (CirclePageIndicator) findViewById(R.id.welcome_indicator);
        pagerIndicator.setViewPager(welcomePager);
        // The listener is set on the indicator rather than the pager, since the indicator was
        // bound to the pager by setViewPager just above.
        pagerIndicator.setOnPageChangeListener(this);

        getStartedButton = (Button) findViewById(R.id.get_started);
        getStartedButton.setOnClickListener(this);
        if (isUserGuideMode()) {
            // In guide mode the button shows the done text from the start. Otherwise
            // onPageSelected switches it on the last page.
            getStartedButton.setText(R.string.welcome_button_done);
        }
    }

    private boolean isUserGuideMode() {
        boolean isGuideMode = false;
        // The mode is read from the launching intent on each call. With no extras it defaults to
        // false.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Welcome can be launched in user guide mode.
            isGuideMode = extras.getBoolean("welcomeModeUserGuide", false);
        }
        return isGuideMode;
    }

    @Override
    public void onClick(View view) {
        if (view == getStartedButton) {
            if (isUserGuideMode()) {
                // Close welcome view.
                finish();
            } else {
                // Switch to profile activity to enter info.
                Intent intent = new Intent(this, ProfileActivity.class);
                // Request code 8001 must match the check in onActivityResult.
                startActivityForResult(intent, 8001);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed profile closes the welcome pages and reports RESULT_OK to this
        // activity's caller. Any other result leaves the user here to try again.
        if (requestCode == 8001
                && resultCode == RESULT_OK) {
            Log.d(logTag, "onActivityResult: result ok");
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int position) {
        // Reached only for the last page. The text is not reset when the user swipes back, so it
        // stays as the done text.
        if (position == (pagerAdapter.getCount() - 1)) {
            getStartedButton.setText(R.string.welcome_button_done);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
