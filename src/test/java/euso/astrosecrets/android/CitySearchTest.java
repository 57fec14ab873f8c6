/*
 * Opens ProfileActivity, waits for its sync to end, then opens CitySearchActivity from the
 * location row and the birth place row. It types into the search's AutoCompleteTextView and checks
 * the SuggestionAdapter's count and the error view after each change. A chosen suggestion goes
 * through the field's item-click listener, and the search screen's result is handed back to the
 * profile, whose rows must then show the names. A server outage must show the error with no
 * suggestions, and the next query after recovery must clear it.
 */
package euso.astrosecrets.android;

import static euso.astrosecrets.android.WelcomeFlowTest.isSyncing;
import static euso.astrosecrets.android.WelcomeFlowTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import euso.astrosecrets.android.widget.SuggestionAdapter;
import net.astrosecret.woman.R;
import profileservice.ProfileServer;

/**
 * City search from the profile's place rows, with suggestions from the profile service.
 */
@RunWith(RobolectricTestRunner.class)
public class CitySearchTest {

    /**
     * Sets the text and idles until the adapter holds count entries and the error view has
     * errorVisibility; the letters label a failed wait.
     */
    private static void type(AutoCompleteTextView text, String letters, int count, int errorVisibility) {
        SuggestionAdapter adapter = (SuggestionAdapter) text.getAdapter();
        View error = ((View) text.getParent()).findViewById(R.id.city_search_error);
        text.setText(letters);
        assertTrue(letters, TestSupport.idleUntil(() -> adapter.getCount() == count
                && error.getVisibility() == errorVisibility));
    }

    /**
     * Intent of the last search started, kept so that choose can deliver the result against it.
     */
    private Intent request;

    private CitySearchActivity search(ProfileActivity profile, int rowId) {
        profile.findViewById(rowId).performClick();
        // Read with peek, so the intent stays queued.
        request = shadowOf(profile).peekNextStartedActivity();
        return TestSupport.startNext(profile, CitySearchActivity.class);
    }

    /** Picks the suggestion named and hands it back to the profile. */
    private void choose(ProfileActivity profile, CitySearchActivity search, String name) {
        SuggestionAdapter adapter = (SuggestionAdapter) ((AutoCompleteTextView)
                search.findViewById(R.id.city_search_text)).getAdapter();
        int position = 0;
        // The loop has no bound of its own, so the name must be among the suggestions.
        while (!adapter.getText(position).equals(name)) {
            position++;
        }
        ((AutoCompleteTextView) search.findViewById(R.id.city_search_text)).getOnItemClickListener()
                .onItemClick(null, null, position, position);
        assertTrue(search.isFinishing());
        // Robolectric does not pass results between activities, so the search's result code and
        // intent are delivered to the profile by hand.
        shadowOf(profile).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    @Test
    public void suggestionsFromServiceFillThePlaces() {
        ProfileServer server = TestSupport.server();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
        // The rows are used only after the profile screen's own sync has ended.
        assertTrue(TestSupport.idleUntil(() -> !isSyncing(profile)));

        CitySearchActivity search = search(profile, R.id.profile_location);
        assertEquals("Current location", search.getSupportActionBar().getTitle());
        AutoCompleteTextView text = search.findViewById(R.id.city_search_text);
        SuggestionAdapter adapter = (SuggestionAdapter) text.getAdapter();
        // Two letters already bring results: Lisbon comes first and Lima second for "Li".
        type(text, "Li", 2, View.GONE);
        assertEquals("Lisbon, Lisbon, Portugal", adapter.getText(0));
        assertEquals("Lima, Lima, Peru", adapter.getText(1));
        // One letter lists nothing and is no failure.
        type(text, "L", 0, View.GONE);
        assertFalse(adapter.isFailed());
        // Back to two letters so that Lima is listed for choosing.
        type(text, "Li", 2, View.GONE);
        choose(profile, search, "Lima, Lima, Peru");
        // The location fills the still empty birth place too.
        assertEquals("Lima, Lima, Peru", rowText(profile, R.id.profile_location, R.id.include_form_item_title));
        assertEquals("Lima, Lima, Peru", rowText(profile, R.id.profile_birth_place, R.id.include_form_item_title));

        search = search(profile, R.id.profile_birth_place);
        text = search.findViewById(R.id.city_search_text);
        // With the server down, "Lo" must leave the list empty and show the error view.
        server.setDown(true);
        try {
            type(text, "Lo", 0, View.VISIBLE);
        } finally {
            server.setDown(false);
        }
        // Typing again after recovery queries anew: one suggestion, and the error is hidden.
        type(text, "Lon", 1, View.GONE);
        choose(profile, search, "London, England, United Kingdom");
        // A place already chosen is kept.
        assertEquals("London, England, United Kingdom",
                rowText(profile, R.id.profile_birth_place, R.id.include_form_item_title));
        assertEquals("Lima, Lima, Peru", rowText(profile, R.id.profile_location, R.id.include_form_item_title));
    }
}
