/*
 * Robolectric tests of the profile screen working against a local profile server started through
 * TestSupport.server(). Each test opens ProfileActivity, waits until its sync ends, and drives
 * rows, pickers and the done menu item. It then checks dialog messages by fragment tag, rows by
 * text, the activity result, toasts and the default shared preferences. Saving waits until the
 * screen finishes or a validation dialog appears, and the caller asserts which of the two
 * happened. The last test switches the server down and back up to cover the failure paths.
 */
package euso.astrosecrets.android;

import static euso.astrosecrets.android.WelcomeFlowTest.isSyncing;
import static euso.astrosecrets.android.WelcomeFlowTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import euso.astrosecrets.android.calendar.City;
import euso.astrosecrets.android.calendar.Profile;
import euso.astrosecrets.android.calendar.ProfileApi;
import euso.astrosecrets.android.widget.BaseWaitFragment;
import hirondelle.date4j.DateTime;
import net.astrosecret.woman.R;
import profileservice.ProfileServer;

/**
 * The profile screen against the profile service: load, pickers, unknown time, validation, city
 * resolution, save, and the service being down.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final AstroSecretsApplication app = (AstroSecretsApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The service's creation date is expected to be today's date in this format.
     */
    private final String today = DateTime.today(TimeZone.getDefault()).format("YYYY-MM-DD");

    private static ProfileActivity open(boolean fromDrawer) {
        // fromDrawer becomes the profileModeEdit extra, as the drawer's profile row sends it.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                        .putExtra("profileModeEdit", fromDrawer)).setup().get();
        // Waits until the screen's sync ends, so rows hold the loaded values.
        assertTrue(TestSupport.idleUntil(() -> !isSyncing(profile)));
        return profile;
    }

    private static String dialogMessage(ProfileActivity profile, String tag) {
        // Idles first so a dialog committed by the last action is attached before it is looked up
        // by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag(tag);
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(ProfileActivity profile) {
        shadowOf(profile).clickMenuItem(R.id.profile_done);
        // The result of idleUntil is not checked here; callers assert whether the screen finished
        // or the validation dialog appeared.
        TestSupport.idleUntil(() -> profile.isFinishing()
                || profile.getSupportFragmentManager().findFragmentByTag("validationErrorDialog") != null);
    }

    @Test
    public void loadsStoredProfileEditsItAndSaves() {
        TestSupport.server();
        // Saved by an earlier session of this user.
        Profile stored = new Profile();
        stored.birthDate = "1990-05-17";
        stored.birthTime = "08:30:00";
        stored.birthTimeSpecified = true;
        stored.birthCity = new City(1, "London");
        stored.currentCity = new City(4, "Lima");
        assertTrue(ProfileApi.saveProfile(app, stored));

        ProfileActivity profile = open(true);
        assertEquals("London", rowText(profile, R.id.profile_birth_place, R.id.include_form_item_title));
        assertEquals("Lima", rowText(profile, R.id.profile_location, R.id.include_form_item_title));
        // Rows show the short date and time style of the test locale.
        assertEquals("5/17/90", rowText(profile, R.id.profile_birth_date, R.id.include_form_item_summary));
        assertEquals("8:30 AM", rowText(profile, R.id.profile_birth_time, R.id.include_form_item_summary));
        // The service's creation date starts the free week.
        assertEquals(today, prefs.getString("profile_created_date", null));
        // The stored profile leaves the selected product pending.
        assertEquals(Purchase.STATUS_PENDING, app.getBillingManager().getSelectedProduct().status);

        click(profile.findViewById(R.id.profile_birth_date));
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 0 is January and the row shows 1/2/91.
        datePicker.getDatePicker().updateDate(1991, 0, 2);
        click(datePicker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("1/2/91", rowText(profile, R.id.profile_birth_date, R.id.include_form_item_summary));
        click(profile.findViewById(R.id.profile_birth_time));
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(14, 45);
        click(timePicker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("2:45 PM", rowText(profile, R.id.profile_birth_time, R.id.include_form_item_summary));

        // Unknown time warns; cancelling the warning gives the time back, confirming keeps it unknown.
        CheckBox unknownBox = profile.findViewById(R.id.profile_birth_time_unknown)
                .findViewById(R.id.include_form_item_checkbox);
        // Clicking the row toggles its checkbox. The time reads "---" while the warning is open.
        click(profile.findViewById(R.id.profile_birth_time_unknown));
        assertEquals(profile.getString(R.string.profile_birth_time_unknown_warning),
                dialogMessage(profile, "confirmDialog"));
        assertEquals("---", rowText(profile, R.id.profile_birth_time, R.id.include_form_item_summary));
        // Cancelling unchecks the box and restores the picked time.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(unknownBox.isChecked());
        assertEquals("2:45 PM", rowText(profile, R.id.profile_birth_time, R.id.include_form_item_summary));
        click(profile.findViewById(R.id.profile_birth_time_unknown));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(unknownBox.isChecked());
        // While the time is unknown, the time row takes no clicks.
        assertFalse(profile.findViewById(R.id.profile_birth_time).hasOnClickListeners());

        save(profile);
        assertTrue(profile.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Stored as the service now answers it.
        assertEquals("1991-01-02 14:45:00", prefs.getString("settings_birth_date_time", null));
        assertTrue(prefs.getBoolean("settings_birth_time_unknown", false));
        assertEquals(1, prefs.getInt("settings_birth_place_id", 0));
    }

    /** Data that is there at once: the wait dialog is hidden before its transaction ran. */
    public static class LoadedAtOnce extends BaseWaitFragment {
        @Override
        public void loadData() {
            // Hides before the show's fragment transaction has run;
            // waitDialogHiddenBeforeItShowedStaysAway checks that no waitDialog is left once the
            // looper idles.
            showWaitDialog();
            hideWaitDialog();
        }
    }

    @Test
    public void waitDialogHiddenBeforeItShowedStaysAway() {
        TestSupport.server();
        ProfileActivity profile = open(false);
        // commitNow runs loadData at once, before the looper idles below.
        profile.getSupportFragmentManager().beginTransaction().add(new LoadedAtOnce(), "loaded").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(profile.getSupportFragmentManager().findFragmentByTag("waitDialog"));
    }

    @Test
    public void emptyBirthPlaceIsRequiredAndNothingIsSent() {
        TestSupport.server();
        ProfileActivity profile = open(false);
        // Nothing was entered, so the birth place row fails validation.
        save(profile);
        assertEquals("Birth place: a value is required", dialogMessage(profile, "validationErrorDialog"));
        assertFalse(profile.isFinishing());
        // The service still has no birth date, so no save was sent.
        assertNull(ProfileApi.getProfile(app).birthDate);
    }

    @Test
    public void serviceDownShowsNetworkErrorThenTypedCityIsResolved() {
        // A place typed in an earlier session, kept by name only (id 0).
        prefs.edit().putString("settings_birth_place", "lisbon")
                .putString("settings_location", "Lima").putInt("settings_location_id", 4).commit();
        ProfileServer server = TestSupport.server();
        // Every call fails while the server is down, so loading shows the network error.
        server.setDown(true);
        try {
            ProfileActivity profile = open(true);
            assertEquals("The profile could not be loaded. The server could not be reached. Check your connection.",
                    dialogMessage(profile, "errorDialog"));
            // The typed name stays in the row as stored, without the service resolving it.
            assertEquals("lisbon", rowText(profile, R.id.profile_birth_place, R.id.include_form_item_title));

            save(profile);
            assertEquals("Birth place: the city was not found. The server could not be reached. Check your connection.",
                    dialogMessage(profile, "validationErrorDialog"));
            assertFalse(profile.isFinishing());
            // No creation date is stored, since the service never answered.
            assertNull(prefs.getString("profile_created_date", null));

            server.setDown(false);
            // The service is back up; the validation dialog is closed with its neutral button
            // before saving again.
            click(((AlertDialog) ((DialogFragment) profile.getSupportFragmentManager()
                    .findFragmentByTag("validationErrorDialog")).getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
            save(profile);
            assertTrue(profile.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
            // On save, the typed name is replaced by the service's spelling and id.
            assertEquals("Lisbon", prefs.getString("settings_birth_place", null));
            assertEquals(3, prefs.getInt("settings_birth_place_id", 0));
            assertEquals(today, prefs.getString("profile_created_date", null));
        } finally {
            // Brings the server back up even when an assertion fails.
            server.setDown(false);
        }
    }
}
