/*
 * Checks the backup mark end to end. With the profile server down, an intimacy event saved for
 * today sets backup_pending, and the sync that follows leaves it set with nothing stored on the
 * server. With the server back up, a fresh launch syncs again, clears the mark and leaves the
 * server holding the event list as JSON under the user's key. Background work is awaited through
 * AsyncTask's serial default executor, not by polling.
 */
package euso.astrosecrets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import hirondelle.date4j.DateTime;
import net.astrosecret.woman.R;
import profileservice.ProfileServer;

/**
 * A saved day event marks the calendar for backup; the next sync posts it to the profile service
 * and clears the mark only when the service answers OK.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /** Waits for the background tasks queued so far (the calendar sync is one). */
    private static void awaitQueuedTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // AsyncTask.execute(Runnable) uses the serial default executor, so this countdown runs
        // only after every task queued before it has finished.
        AsyncTask.execute(done::countDown);
        // A wait past 20 seconds fails the test instead of hanging it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /**
     * Depth-first search for the first shown GridView; the loop condition ends at once for views
     * that are not ViewGroups.
     */
    private static GridView shownGrid(View view) {
        if (view instanceof GridView && view.isShown()) {
            return (GridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView grid = shownGrid(((ViewGroup) view).getChildAt(i));
            if (grid != null) {
                return grid;
            }
        }
        return null;
    }

    @Test
    public void savedDayEventIsBackedUpAndFlagClearsOnlyOnOk() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        DateTime today = DateTime.today(TimeZone.getDefault());
        // A user in her free week.
        prefs.edit().putString("settings_birth_place", "London").putInt("settings_birth_place_id", 1)
                .putString("settings_location", "London").putInt("settings_location_id", 1)
                .putString("profile_created_date", today.format("YYYY-MM-DD")).commit();
        // The server files backups under this key; the test reads it here to look the backup up at
        // the end.
        String userKey = AppSettings.getUserKey(RuntimeEnvironment.getApplication());
        ProfileServer server = TestSupport.server();
        // Down from the start, so the sync that the saved event triggers gets no OK.
        server.setDown(true);
        try {
            AstroSecretsActivity launcher = WelcomeFlowTest.launch();
            GridView grid = shownGrid(launcher.findViewById(R.id.calendar_container));
            int position = 0;
            // Grid items are DateTime values; the loop walks to today's cell, which must be on the
            // shown page.
            while (!((DateTime) grid.getAdapter().getItem(position)).isSameDayAs(today)) {
                position++;
            }
            grid.performItemClick(null, position, position);
            // Kept so that the day screen's result can be handed back to the launcher later.
            Intent dayIntent = shadowOf(launcher).peekNextStartedActivity();
            DateEventActivity day = TestSupport.startNext(launcher, DateEventActivity.class);
            // Tapping intimacy saves the event and closes the day screen, which sets the mark.
            day.findViewById(R.id.date_event_intimacy).performClick();
            assertTrue(day.isFinishing());
            assertTrue(prefs.getBoolean("backup_pending", false));

            // The service does not answer OK: the mark stays.
            shadowOf(launcher).receiveResult(dayIntent, shadowOf(day).getResultCode(), null);
            awaitQueuedTasks();
            assertTrue(prefs.getBoolean("backup_pending", false));
            assertNull(server.getBackupJson(userKey));

            // The next start backs the calendar up.
            server.setDown(false);
            // The mark is still set, so a new launch posts the calendar again.
            WelcomeFlowTest.launch();
            awaitQueuedTasks();
            assertFalse(prefs.getBoolean("backup_pending", true));
            // The date is sent as an unquoted YYYYMMDD number; eventType 3 is the type that
            // tapping intimacy stores, as DayEventsTest also checks.
            assertEquals("[{\"eventDate\":" + today.format("YYYYMMDD") + ",\"eventType\":3,\"id\":1}]",
                    server.getBackupJson(userKey));
        } finally {
            // Reset even when an assertion fails, so that other tests get a live server.
            server.setDown(false);
        }
    }
}
