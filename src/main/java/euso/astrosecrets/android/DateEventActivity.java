package euso.astrosecrets.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;
import euso.astrosecrets.android.calendar.CalendarDatabase;
import euso.astrosecrets.android.calendar.CalendarEvent;
import euso.astrosecrets.android.calendar.CycleCalendarFactory;
import euso.astrosecrets.android.calendar.CycleTracker;
import euso.astrosecrets.android.calendar.DayInfo;
import euso.astrosecrets.android.calendar.ValidationException;
import euso.astrosecrets.android.date.DateHelper;
import euso.astrosecrets.android.date.ResourceUtils;
import euso.astrosecrets.android.date.ViewUtils;
import euso.astrosecrets.android.widget.ConfirmDialogFragment;
import euso.astrosecrets.android.widget.ErrorDialogFragment;

import net.astrosecret.woman.R;

/**
 * Shows and edits the events of one day. It expects a "date" extra in milliseconds and may get a
 * "monthData" MonthInfo. One successful change writes to the database and finishes with RESULT_OK.
 */
public class DateEventActivity extends AppCompatActivity implements View.OnClickListener,
        ConfirmDialogFragment.OnConfirmListener {
    private static final String logTag = DateEventActivity.class.getName();

    // Animations for 'onBackPressed'
    private static int enterAnim = R.anim.anim_scale_in;
    private static int exitAnim = R.anim.anim_slide_out;

    // Calendar item views
    private View genderView;
    private View horoscopeView;
    private CheckBox periodStartBox;
    private CheckBox periodEndBox;
    private CheckBox intimacyBox;
    private CheckBox pregnancyBox;

    // Cached date
    private String cachedDate;

    // ---------------------------------------------------------------------------------------------
    // A c t i v i t y

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Initialize content view
        setContentView(R.layout.date_event_activity);
        Log.d(logTag, "onCreate(): savedInstance: " + savedInstance);

        // Initialize action bar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE);

        // Get argument that defines date
        Bundle extras = getIntent().getExtras();
        // A missing "date" key yields 0 here. Missing extras throw. getFormattedDate reads the
        // same extra again to build the database key.
        long dateMs = extras.getLong("date");

        // Initialize title according to the date
        actionBar.setTitle(DateHelper.formatLongDate(getApplicationContext(), dateMs));

        // Initialize views
        genderView = findViewById(R.id.date_event_gender);
        horoscopeView = findViewById(R.id.date_event_horoscope);
        {
            // Actions category
            View parentView = findViewById(android.R.id.content);
            ViewUtils.setTextAndShow(parentView, R.id.date_event_cat_action, R.string.date_event_category_action);

            // Period start
            View itemView = findViewById(R.id.date_event_period_start);
            // The returned checkbox holds the event state that loadEvents sets and onClick reads.
            // The listener is on the whole row, so a tap anywhere in it reaches onClick.
            periodStartBox = ViewUtils.bindFormItem(itemView,
                    R.drawable.astro_event_set_period_start, R.string.event_period_start,
                    null, -1, true);
            itemView.setOnClickListener(this);

            // Period end
            itemView = findViewById(R.id.date_event_period_end);
            periodEndBox = ViewUtils.bindFormItem(itemView,
                    R.drawable.astro_event_set_period_end, R.string.event_period_end,
                    null, -1, true);
            itemView.setOnClickListener(this);

            // Intimacy
            itemView = findViewById(R.id.date_event_intimacy);
            intimacyBox = ViewUtils.bindFormItem(itemView,
                    R.drawable.astro_event_set_intimacy, R.string.event_intimacy,
                    null, -1, true);
            itemView.setOnClickListener(this);

            // Pregnancy
            itemView = findViewById(R.id.date_event_pregnancy);
            pregnancyBox = ViewUtils.bindFormItem(itemView,
                    R.drawable.astro_event_set_pregnancy, R.string.event_pregnancy,
                    null, -1, true);
            itemView.setOnClickListener(this);
        }
    }

    // On activity became visible again (from background or from back stack)
    @Override
    protected void onResume() {
        // Events are reloaded on every resume, so the checkboxes and enabled states always reflect
        // the database after returning from another screen.
        super.onResume();

        // Load events
        loadEvents();
    }

    // Apply animation when finishing activity to return to calendar view
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set closing animation
        overridePendingTransition(enterAnim, exitAnim);
    }

    // Handle the home (up) button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(enterAnim, exitAnim);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // A c t i v i t y   ( H e l p e r   m e t h o d s )

    // loadEvents: Loads existing events for that day
    private void loadEvents() {
        // The database stays null if the constructor throws, so finally can pass null to
        // closeHelper.
        CalendarDatabase database = null;
        try {
            // Opens database connection
            database = new CalendarDatabase(this);

            // 1. Update period events
            String date = getFormattedDate();
            // Codes 1 to 4 are period start, period end, intimacy and pregnancy. toggleEvent
            // writes the same codes, so both places must change together.
            Set<Integer> events = database.getEventTypes(getFormattedDate());
            boolean periodStart = events.contains(1);
            boolean periodEnd = events.contains(2);
            periodStartBox.setChecked(periodStart);
            periodEndBox.setChecked(periodEnd);

            // 2. Update intimate events
            boolean intimacy = events.contains(3);
            intimacyBox.setChecked(intimacy);
            boolean pregnancy = events.contains(4);
            pregnancyBox.setChecked(pregnancy);

            // 3. Disable form items if there are validation violations
            DateTime calendarDate = DateHelper.parseDayStart(date);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // The tracker covers only this one day, with the same start and end date.
            CycleTracker tracker = CycleCalendarFactory.createForRange(this,
                    calendarDate, calendarDate, database);

            int minPeriodLength = AppSettings.getPeriodLengthMin(this, preferences);
            int maxPeriodLength = AppSettings.getPeriodLengthMax(this, preferences);

            // The two validations run in separate try blocks, so a start failure still lets the
            // end be checked. A ValidationException only changes the enabled state: the item stays
            // enabled when the error is recoverable and is disabled otherwise.
            try {
                // Validate start of the period for current date
                tracker.buildStartMessages(this, calendarDate, periodStart, minPeriodLength);
            } catch (ValidationException e) {
                ViewUtils.setFormItemEnabled(findViewById(android.R.id.content),
                        R.id.date_event_period_start, e.isRecoverable());
            }
            try {
                // Validate end of the period for current date
                tracker.buildEndMessages(this, calendarDate, periodEnd, minPeriodLength, maxPeriodLength);
            } catch (ValidationException e) {
                ViewUtils.setFormItemEnabled(findViewById(android.R.id.content),
                        R.id.date_event_period_end, e.isRecoverable());
            }

            // 4. Try to load monthly info (if any)
            MonthInfo monthInfo = (MonthInfo) getIntent().getSerializableExtra("monthData");
            // Without month data, or without an entry for this date, the child category, gender
            // and horoscope rows keep their layout state.
            if (monthInfo != null) {
                // 4.1. Load monthly info for this day
                DayInfo dayInfo = monthInfo.getEvent(date);
                if (dayInfo != null) {
                    // 5. Update "Child events / predictions" category
                    View parentView = findViewById(android.R.id.content);
                    ViewUtils.setTextAndShow(parentView, R.id.date_event_cat_child, R.string.date_event_category_child);
                    findViewById(R.id.date_event_cat_div).setVisibility(View.VISIBLE);

                    // 5.1. Show gender (if it's figured)
                    if (dayInfo.genderProbability > 50) {
                        boolean isFemale = dayInfo.isFemale();
                        int genderIcon = isFemale ? R.drawable.astro_gender_female
                                : R.drawable.astro_gender_male;
                        int genderTitle = isFemale ? R.string.date_event_gender_female
                                : R.string.date_event_gender_male;
                        ViewUtils.bindFormItem(genderView, genderIcon, genderTitle, null, -1, false);
                        findViewById(R.id.date_event_gender_div).setVisibility(View.VISIBLE);
                    }

                    // 5.2. Show horoscope prediction
                    int horoscopeIcon = ResourceUtils.getResourceIdAt(
                            this, R.array.zodiac_icon, dayInfo.potentialSunSign);
                    String horoscopeTitle = ResourceUtils.getStringArrayItem(
                            this, R.array.zodiac_title, dayInfo.potentialSunSign);
                    String horoscopeSummary = String.format(getString(R.string.date_event_horoscope_title), horoscopeTitle);
                    int horoscopeInfoId = ResourceUtils.getResourceIdAt(
                            this, R.array.zodiac_info, dayInfo.potentialSunSign);
                    ViewUtils.bindFormItem(horoscopeView, horoscopeIcon, -1,
                            horoscopeSummary, horoscopeInfoId, false);
                    findViewById(R.id.date_event_horoscope_div).setVisibility(View.VISIBLE);
                }
            }
        } catch (Throwable error) {
            // Any failure, runtime errors included, is logged and shown as one load error dialog.
            // Checkboxes set before the failure keep their new values.
            Log.e(logTag, error.getMessage(), error);

            // Build error dialog
            DialogFragment errorDialog = ErrorDialogFragment.newInstance(
                    getString(R.string.date_event_load_error));

            // Show error dialog
            errorDialog.show(getSupportFragmentManager(), "errorDialog");
        } finally {
            // Close database
            CalendarDatabase.closeHelper(database);
        }
    }

    // getFormattedDate: Returns date that this activity is associated with
    private synchronized String getFormattedDate() {
        // The string is built once per activity. It is the day key for getEventTypes,
        // monthInfo.getEvent and dateToInt. toggleEvent reads cachedDate directly, so this method
        // must have run before it.
        if (cachedDate == null) {
            // Get date argument timestamp in milliseconds
            long timeInMs = getIntent().getExtras().getLong("date");

            Calendar calendar = Calendar.getInstance(Locale.US);
            // Only the millisecond value is set. The day therefore comes from the device's default
            // time zone, not from the locale.
            calendar.setTimeInMillis(timeInMs);

            // Save date to use it as key value for search operation (from db)
            cachedDate = DateHelper.formatDate(calendar.getTime());
        }
        return cachedDate;
    }

    // ---------------------------------------------------------------------------------------------
    // S p e c i f i c   e v e n t s

    // Called on events toggle (we should confirm all future events)
    @Override
    public void onClick(View inView) {
        // Only row layouts are handled, and each row must contain include_form_item_checkbox.
        if (inView instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) inView;
            int layoutId = linearLayout.getId();
            CheckBox checkBox = (CheckBox) linearLayout.findViewById(R.id.include_form_item_checkbox);

            // Cancel change if form item is disabled
            if (!checkBox.isEnabled()) {
                // loadEvents disables rows whose validation failed without recovery, and taps on
                // them are ignored.
                return;
            }

            // Future event: Not checked event in future (after today)
            DateTime calendarDate = DateHelper.parseDayStart(getFormattedDate());
            DateTime currentDate = DateTime.now(TimeZone.getDefault());
            // Confirmation is asked only when setting an event after today. For example, with
            // today the 10th, tapping an unchecked box for the 11th asks first. Unsetting, or
            // setting today or earlier, toggles at once.
            if (!checkBox.isChecked() && currentDate.lt(calendarDate)) {
                DialogFragment confirmDialog = ConfirmDialogFragment.newInstance(
                        layoutId, R.string.date_event_confirm_future_event, false);
                confirmDialog.show(getSupportFragmentManager(), "confirmDialog");
            }
            else { // Current or past event
                toggleEvent(layoutId, calendarDate);
            }
        }
    }

    // Called on events confirmation
    @Override
    public void onConfirm(int requestCode, boolean value) {
        // The confirm value is ignored, so any confirmation toggles. Cancelling leaves the box and
        // the database untouched.
        toggleEvent(requestCode, DateHelper.parseDayStart(getFormattedDate()));
    }
    @Override
    public void onCancel(int requestCode) {
        // Do nothing
    }

    // Toggle event (combo: period, intimate events)
    private void toggleEvent(int layoutId, DateTime calendarDate) {
        // Get checkBox view associated with form item
        View formItemLayout = findViewById(layoutId);
        // The current box state decides the action. The box is flipped only after the database
        // write succeeds.
        CheckBox checkBox = (CheckBox) formItemLayout.findViewById(R.id.include_form_item_checkbox);

        // Get if it is going to be checked (depends current view state)
        boolean isDateSet = !checkBox.isChecked();

        // Set/unset event
        boolean isChecked = !isDateSet;

        // Build event(s) to update
        // 1. Build basic event for toggle (action: 1 - set, 2 - unset)
        CalendarEvent event = new CalendarEvent();
        // cachedDate is already filled because onClick and onConfirm call getFormattedDate before
        // reaching here.
        event.eventDate = CalendarDatabase.dateToInt(cachedDate);
        // A checked box gives isDateSet false, isChecked true and action 2 (unset). An unchecked
        // box gives action 1 (set).
        event.action = (isChecked ? 2 : 1);

        // 2. Update type according with period/intimate type
        if (layoutId == R.id.date_event_period_start) {
            event.eventType = 1;
        }
        else if (layoutId == R.id.date_event_period_end) {
            event.eventType = 2;
        }
        else if (layoutId == R.id.date_event_intimacy) {
            event.eventType = 3;
        }
        else if (layoutId == R.id.date_event_pregnancy) {
            event.eventType = 4;
        }
        else {
            // An unknown row returns before any database is opened.
            return; // Unknown produces nothing
        }

        CalendarDatabase database = null;
        try {
            // Open database fro write
            database = new CalendarDatabase(this);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Construct list of events
            List<CalendarEvent> events = new ArrayList<CalendarEvent>();
            events.add(event); // 1. Event for toggle

            // 2. Validate and add auto generated events if is required
            if (event.eventType == 1 || event.eventType == 2) {
                // Only period events go through the tracker. The extra events it builds are
                // written together with the toggled one in a single updateCalendarEvents call.
                CycleTracker tracker = CycleCalendarFactory.createForRange(this,
                        calendarDate, calendarDate, database);

                int minPeriodLength = AppSettings.getPeriodLengthMin(this, preferences);
                int maxPeriodLength = AppSettings.getPeriodLengthMax(this, preferences);

                try {
                    // Validate start of the period for current date
                    if (event.eventType == 1) {
                        events.addAll(tracker.buildStartMessages(this, calendarDate, isChecked, minPeriodLength));
                    }
                    else if (event.eventType == 2) {
                        // Validate end of the period for current date
                        events.addAll(tracker.buildEndMessages(this, calendarDate, isChecked, minPeriodLength, maxPeriodLength));
                    }
                }
                catch (ValidationException e) {
                    // Build error dialog
                    DialogFragment errorDialog = ErrorDialogFragment.newInstance(e.getMessage());
                    // Show error dialog
                    errorDialog.show(getSupportFragmentManager(), "errorDialog");
                    // On a validation error nothing is written, the box is unchanged and the
                    // activity stays open. finally still closes the database.
                    return;
                }
            }

            // Update modified and automatically generated events
            database.updateCalendarEvents(events);

            // Save dirty flag into preference
            AppSettings.setBackupPending(preferences, true);

            // Update UI
            checkBox.setChecked(isDateSet);

            // Analytics
            if (event.action == 1) {
                // Only setting types 1, 3 and 4 and unsetting type 4 are logged. Period end is
                // never logged.
                if (event.eventType == 1) {
                    AnalyticsTracker.getInstance(this).logEvent("calendarPeriodStart");
                }
                else if (event.eventType == 3) {
                    AnalyticsTracker.getInstance(this).logEvent("actionIntimacy");
                }
                else if (event.eventType == 4) {
                    AnalyticsTracker.getInstance(this).logEvent("actionGotPregnantSet");
                }
            }
            else if (event.action == 2 && event.eventType == 4) {
                AnalyticsTracker.getInstance(this).logEvent("actionGotPregnantUnset");
            }

            // Finish this activity: Always return RESULT_OK
            setResult(Activity.RESULT_OK);
            // Every successful change closes the screen with RESULT_OK, using the same animation
            // as back and up.
            finish();

            // Set animation for activity close
            overridePendingTransition(enterAnim, exitAnim);
        } catch (Throwable error) {
            // On failure the activity stays open with a save error dialog. The box keeps its old
            // state unless the failure came after setChecked.
            Log.e(logTag, error.getMessage(), error);

            // Build error dialog
            DialogFragment errorDialog = ErrorDialogFragment.newInstance(
                    getString(R.string.date_event_save_error));

            // Show error dialog
            errorDialog.show(getSupportFragmentManager(), "errorDialog");
        } finally {
            // Close database
            CalendarDatabase.closeHelper(database);
        }
    }
}
