package euso.astrosecrets.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import euso.astrosecrets.android.calendar.City;
import euso.astrosecrets.android.date.DateHelper;
import euso.astrosecrets.android.date.ViewUtils;
import euso.astrosecrets.android.widget.ConfirmDialogFragment;
import euso.astrosecrets.android.widget.DatePickerFragment;
import euso.astrosecrets.android.widget.TimePickerFragment;

import net.astrosecret.woman.R;

/**
 * Edits birth date and time, birth place and current location held in a ProfileState. Loading and
 * saving go through headless fragments found by tag.
 */
public class ProfileActivity extends BaseDrawerActivity implements View.OnClickListener,
        DatePickerFragment.OnDateSelectedListener, TimePickerFragment.OnTimeSelectedListener,
        ConfirmDialogFragment.OnConfirmListener {
    private static final String logTag = ProfileActivity.class.getName();

    /**
     * Set here, it is replaced whole by setState or by a restored saved state. getState hands out
     * this live object.
     */
    private ProfileState state;

    // Form items
    private View birthDateView;
    private View birthTimeView;
    private View unknownTimeView;
    private CheckBox unknownTimeBox;
    private View birthPlaceView;

    // Advanced form items
    private View locationView;

    // Settings controls
    private DateFormat dateFormat;
    private DateFormat timeFormat;

    // Override
    @Override
    protected String getActionBarTitle() {
        return getString(R.string.profile_activity_title);
    }

    // A c t i v i t y   c y c l e
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Initialize content view
        setContentView(R.layout.profile_activity);

        // Get actionBar, set display flags
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(getActionBarTitle());

        // Profile in edit state ?
        if (isEditMode()) {
            // Initialize app navigation
            initDrawer();
        }

        // Form items and elements
        {
            // Build birth date/time panel
            View parentView = findViewById(android.R.id.content);
            ViewUtils.setTextAndShow(parentView, R.id.profile_cat_birth, R.string.profile_section_birth);

            // Birth date
            birthDateView = findViewById(R.id.profile_birth_date);
            birthDateView.setOnClickListener(this);
            ViewUtils.bindFormItem(birthDateView, -1,
                    R.string.profile_birth_date, null, -1, false);

            // Birth time
            birthTimeView = findViewById(R.id.profile_birth_time);
            birthTimeView.setOnClickListener(this);
            ViewUtils.bindFormItem(birthTimeView, -1,
                    R.string.profile_birth_time, null, -1, false);

            // Unknown birth time
            unknownTimeView = findViewById(R.id.profile_birth_time_unknown);
            unknownTimeView.setOnClickListener(this);
            unknownTimeBox = ViewUtils.bindFormItem(unknownTimeView, -1,
                    R.string.profile_birth_time_unknown, null, -1, true);

            // Build birth place panel
            birthPlaceView = findViewById(R.id.profile_birth_place);
            birthPlaceView.setOnClickListener(this);
            ViewUtils.bindFormItem(birthPlaceView, -1,
                    R.string.profile_birth_place, null, -1, false);

            // Build advanced section
            // Location
            ViewUtils.setTextAndShow(parentView, R.id.profile_cat_curr_location, R.string.profile_section_location);
            locationView = findViewById(R.id.profile_location);
            locationView.setOnClickListener(this);
            ViewUtils.bindFormItem(locationView, -1,
                    R.string.profile_current_location, null,
                    -1, false);
        }

        // Initialize state object
        state = new ProfileState();

        // Build formatters
        dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
        // Both formats follow the device's date and time settings, and birthCalendar is shown
        // through them.
        timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());

        // Find existing sync fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        ProfileSyncFragment syncFragment = (ProfileSyncFragment)fragmentManager
                .findFragmentByTag(ProfileSyncFragment.TAG);
        // A new sync fragment is added and the fresh ProfileState is kept. An existing one
        // restores the saved state only when it reports not synced.
        if (syncFragment == null) {
            syncFragment = new ProfileSyncFragment();
            fragmentManager.beginTransaction().add(syncFragment, ProfileSyncFragment.TAG).commit();
        }
        else if (syncFragment.isWaiting()) {
            // Fragment is not synced - restore saved state
            if (savedInstance != null) {
                // The key must match the one written in onSaveInstanceState.
                ProfileState syncState = (ProfileState)savedInstance.getSerializable("profileSavedState");
                if (syncState != null) {
                    // Refresh activity views according to saved state
                    state = syncState;
                    refreshViews();
                }
            }
        }
    }

    protected boolean isEditMode() {
        Bundle extras = getIntent().getExtras();
        // Missing extras or a missing flag mean not edit mode, so no drawer is set up.
        return (extras != null && extras.getBoolean("profileModeEdit", false));
    }

    // Action bar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_activity_menu, menu);
        return true;
    }

    @Override
    public boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            // Up leaves without saving and returns RESULT_CANCELED, even with unsaved changes.
            case android.R.id.home:
                // Do not perform save
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            case R.id.profile_done:
                // Start save procedure
                saveProfile();
                return true;
            default:
                return false;
        }
    }

    // Back key
    @Override
    public void onBackPressed() {
        // With unsaved changes, back starts a save and does not leave the activity here.
        if (state.hasUnsavedChanges) {
            // Save current profile
            saveProfile();
        } else {
            super.onBackPressed();
        }
    }

    private void saveProfile() {
        // 1. Get existing save fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // There is at most one save fragment under this tag. A newly added one gets no loadData
        // call here; only an already attached one does.
        ProfileSaveFragment saveFragment = (ProfileSaveFragment)fragmentManager
                .findFragmentByTag(ProfileSaveFragment.TAG);

        // 2. Check for to existing fragment and ceate it if required
        if (saveFragment == null) {
            // Build new instance
            saveFragment = new ProfileSaveFragment();

            // Attach to activity
            fragmentManager.beginTransaction().add(saveFragment, ProfileSaveFragment.TAG).commit();
        }
        else {
            // Start save operation
            saveFragment.loadData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Find activity for associated result
        Log.d(logTag, "onActivityResult: " + requestCode);
        // City search (birth place)
        if (requestCode == 4001) {
            // 4001 is birth place and 4002 is current location, the same codes passed in onClick.
            // The result data is read only on RESULT_OK.
            if (resultCode == RESULT_OK) {
                // Got city, update associated profile member
                City city = (City)data.getSerializableExtra("citySearchResult");
                if (city != null) {
                    // Update birth place
                    state.hasUnsavedChanges = true;
                    // Choosing one place also fills the other when it is invalid, so the first
                    // choice seeds both. A valid existing place is never overwritten.
                    state.birthPlace = city;
                    updateBirthPlace();

                    // Check for also set current location
                    if (City.isInvalid(state.currentLocation)) {
                        // Set current location
                        state.currentLocation = city;

                        // Update location information
                        updateCurrentLocation();
                    }
                }
            }
        }
        // City search (current location)
        else if (requestCode == 4002) {
            if (resultCode == RESULT_OK) {
                // Got city, update associated profile member
                City city = (City)data.getSerializableExtra("citySearchResult");
                if (city != null) {
                    state.hasUnsavedChanges = true;
                    state.currentLocation = city;

                    // Update controls
                    updateCurrentLocation();

                    // If birth place is not set by user: Set birth place to current location
                    if (City.isInvalid(state.birthPlace)) {
                        // Update model (in memory)
                        state.birthPlace = city;

                        // Update view
                        updateBirthPlace();
                    }
                }
            }
        }
    }

    protected void loadPreferences() {
        // Get settings object
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Values loaded from preferences count as saved.
        state.hasUnsavedChanges = false;

        // 1.1 Load birth date/time
        try {
            // The default applies when the key is missing. A parse failure leaves birthCalendar at
            // the constructor's current date and time.
            String birthDateTimeText = settings.getString("settings_birth_date_time", "1970-01-01 12:00:00");
            DateFormat dateTimeFormat = DateHelper.getDateTimeFormat();
            Date birthTime = dateTimeFormat.parse(birthDateTimeText);

            state.birthCalendar.setTime(birthTime);
        } catch (Exception parseError) { /* Unable to parse: Do nothing */ }

        // 1.1 Load unknown birth time flag
        state.unknownBirthTime = settings.getBoolean("settings_birth_time_unknown", false);

        // 2. Load birth place
        state.birthPlace = new City();
        // Defaults are id 0 and a null name. A null name makes setPlaceText show the label
        // instead.
        state.birthPlace.cityId = settings.getInt("settings_birth_place_id", 0);
        state.birthPlace.cityName = settings.getString("settings_birth_place", null);

        // 3. Load current location
        state.currentLocation = new City();
        state.currentLocation.cityId = settings.getInt("settings_location_id", 0);
        state.currentLocation.cityName = settings.getString("settings_location", null);


        // Refresh activity views
        refreshViews();
    }

    private void refreshViews() {
        // Birth time is refreshed after birth date so that an unknown time ends up shown as "---".
        updateBirthDate();
        updateBirthTime();
        updateBirthPlace();
        updateCurrentLocation();
    }

    private void updateBirthDate() {
        // Update form item state
        Date birthDate = state.birthCalendar.getTime();
        String birthText = dateFormat.format(birthDate);
        ViewUtils.setFormItemSummary(birthDateView, -1, birthText);

        // Update birth time if visible
        if (!state.unknownBirthTime) {
            // With unknown time the time summary is left to updateBirthTime, which shows "---".
            String birthTimeText = timeFormat.format(birthDate);
            ViewUtils.setFormItemSummary(birthTimeView, -1, birthTimeText);
        }
    }

    private void updateBirthTime() {
        boolean unknownTime = state.unknownBirthTime;
        unknownTimeBox.setChecked(unknownTime);
        // Unknown time removes the listener and disables the item. A known time restores both.
        birthTimeView.setOnClickListener(unknownTime ? null : this);
        ViewUtils.setFormItemSummary(birthTimeView, -1,
                unknownTime ? "---" : timeFormat.format(state.birthCalendar.getTime()));
        // Disable time view if there is unknow
        ViewUtils.setFormItemEnabled(findViewById(android.R.id.content), R.id.profile_birth_time, !unknownTime);
    }

    private void updateBirthPlace() {
        String birthPlace = state.birthPlace != null ? state.birthPlace.cityName : null;
        setPlaceText(birthPlaceView, R.string.profile_birth_place, birthPlace);
    }

    private void updateCurrentLocation() {
        String location = state.currentLocation != null ? state.currentLocation.cityName : null;
        setPlaceText(locationView, R.string.profile_current_location, location);
    }

    private void setPlaceText(View view, int labelId, String text) {
        // A null or empty name shows the field label in the opaque colour. Otherwise the city name
        // replaces the label in the normal colour.
        boolean haveText = text != null && text.length() != 0;
        TextView titleView = ViewUtils.setFormItemTitle(view, haveText ? -1 : labelId, text);
        titleView.setTextColor(getResources().getColor(haveText
                ? R.color.astro_text_white : R.color.astro_text_white_opaque));
    }

    // State info
    // onSaveInstanceState/Restore: Save user input from editor(s) for restore after screen turn for
    // example
    @Override
    protected void onSaveInstanceState(Bundle outState){
        // Save form state
        super.onSaveInstanceState(outState);

        // Save state
        outState.putSerializable("profileSavedState", getState());
    }

    /**
     * This runs after super restores the view hierarchy, so the checkbox and time item are
     * re-applied from state.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);

        // Refresh birth time views
        updateBirthTime();
    }

    // View Events
    @Override
    public void onClick(View inView) {
        // 1. Event for "birth date"
        if (inView == birthDateView) {
            DialogFragment picker = DatePickerFragment.newInstance(0, state.birthCalendar);
            picker.show(getSupportFragmentManager(), "birthDatePicker");
            return;
        }
        // 2. Event for "birth time"
        if (inView == birthTimeView) {
            DialogFragment picker = TimePickerFragment.newInstance(0, state.birthCalendar);
            picker.show(getSupportFragmentManager(), "birthTimePicker");
            return;
        }
        // 3. Event for "unknow time"
        if (inView == unknownTimeView) {
            // Changes user data model (in memory)
            state.hasUnsavedChanges = true;
            // The flag is toggled before the warning. Cancelling it reverts through onCancel, and
            // confirming keeps it.
            state.unknownBirthTime = !state.unknownBirthTime;

            // Change state for controls
            updateBirthTime();

            // If we check this - user should handle warning about unknown time
            if (state.unknownBirthTime) {
                // Build confirm dialog
                DialogFragment confirmDialog = ConfirmDialogFragment.newInstance(inView.getId(),
                        R.string.profile_birth_time_unknown_warning, false);
                // Show confirm dialog
                confirmDialog.show(getSupportFragmentManager(), "confirmDialog");
            }

            return;
        }
        // 4. Event for "birth place"
        if (inView == birthPlaceView) {
            // Start city search activity with particular title
            Intent intent = new Intent(this, CitySearchActivity.class);
            intent.putExtra("citySearchTitle", getString(R.string.profile_birth_place));
            // The request code must match the birth place branch in onActivityResult.
            startActivityForResult(intent, 4001);
            return;
        }
        // 5. Event for "location"
        if (inView == locationView) {
            // Start city search activity with particular title
            Intent intent = new Intent(this, CitySearchActivity.class);
            intent.putExtra("citySearchTitle", getString(R.string.profile_current_location));
            startActivityForResult(intent, 4002);
            return;
        }
    }

    // Time picker
    @Override
    public void onTimeSelected(int code, int hour, int minute) {
        state.hasUnsavedChanges = true;
        // Only hour and minute change. Seconds stay as they were, 0 for a fresh ProfileState.
        state.birthCalendar.set(Calendar.HOUR_OF_DAY, hour);
        state.birthCalendar.set(Calendar.MINUTE, minute);
        // Other filed leave unchanged

        // Update UI
        String text = timeFormat.format(state.birthCalendar.getTime());
        ViewUtils.setFormItemSummary(birthTimeView, -1, text);
    }

    // Date picker
    @Override
    public void onDateSelected(int code, int year, int month, int dayOfMonth) {
        state.hasUnsavedChanges = true;
        state.birthCalendar.set(Calendar.YEAR, year);
        // The month is stored as given, so it must be zero-based like Calendar.MONTH, with 0 for
        // January.
        state.birthCalendar.set(Calendar.MONTH, month);
        state.birthCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // Other filed leave unchanged

        // Update UI
        String text = dateFormat.format(state.birthCalendar.getTime());
        ViewUtils.setFormItemSummary(birthDateView, -1, text);
    }

    // State save/restore
    // Accessors
    public ProfileState getState() { return state; }

    // Called without external state change (Save state for later restore)
    protected void setState(ProfileState inState) {
        // A null state is ignored. An accepted state counts as saved and the views are redrawn
        // from it.
        if (inState != null) {
            this.state = inState;
            this.state.hasUnsavedChanges = false;

            // Update views
            refreshViews();
        }
    }

    // Confirm dialog result
    @Override
    public void onCancel(int requestCode) {
        // On cancel unknown time
        state.unknownBirthTime = false;
        // The request code is not checked, so any cancel restores a known birth time.
        // hasUnsavedChanges stays true.
        updateBirthTime();
    }
    /**
     * Confirming keeps the unknown time set by onClick.
     */
    @Override
    public void onConfirm(int requestCode, boolean value) {}

    // State object for save/restore
    public static class ProfileState implements Serializable {
        // Flag that we have unsaved inputs from user
        public boolean hasUnsavedChanges;

        // - Date/Time: We are saving birth date/time according unknown flag
        public Calendar birthCalendar;
        /**
         * When true, birthCalendar still holds a time, but it is shown as "---" and cannot be
         * picked.
         */
        public boolean unknownBirthTime;

        // - Location
        public City birthPlace;
        public City currentLocation;

        // - Notes
        public String notes;

        /**
         * Locale.US with the default time zone. Seconds are zeroed, and milliseconds keep the
         * current value.
         */
        public ProfileState() {
            // Current date/time with seconds reset
            birthCalendar = Calendar.getInstance(Locale.US);
            birthCalendar.set(Calendar.SECOND, 0);
        }
    }
}
