/*
 * Saves the user's birth data and locations to the profile service behind a wait dialog.
 * ProfileSaveTask reads ProfileState from the hosting ProfileActivity, checks and resolves both
 * cities, builds a Profile, saves it and then caches the result locally. Its result has three
 * outcomes: null for a failed save or an exception, a state with notes for a validation error, and
 * a state without notes for success, which closes the activity with RESULT_OK. Validation may
 * change the state's City objects in place.
 */
package euso.astrosecrets.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.Date;

import euso.astrosecrets.android.calendar.City;
import euso.astrosecrets.android.calendar.Profile;
import euso.astrosecrets.android.calendar.ProfileApi;
import euso.astrosecrets.android.date.DateHelper;
import euso.astrosecrets.android.widget.BaseWaitFragment;
import euso.astrosecrets.android.widget.ErrorDialogFragment;
import net.astrosecret.woman.R;

public class ProfileSaveFragment extends BaseWaitFragment {

    public static final String TAG = ProfileSaveFragment.class.getName();

    private class ProfileSaveTask extends AsyncTask<Void, Void, ProfileActivity.ProfileState> {
        @Override
        protected void onPreExecute() {
            setWaiting(true);
            showWaitDialog();
        }

        @Override
        protected ProfileActivity.ProfileState doInBackground(Void... none) {
            try {
                ProfileActivity activity = (ProfileActivity)getActivity();
                ProfileActivity.ProfileState state = activity.getState();
                if (!validateLocations(state)) {
                    // Returned with notes set, which onSaveFinished shows as a validation error;
                    // nothing is saved.
                    return state;
                }

                Profile profile = new Profile();
                Date birthDate = state.birthCalendar.getTime();
                profile.birthDate = DateHelper.formatDate(birthDate);
                profile.birthTime = DateHelper.formatTime(birthDate);
                // The time is formatted even when it is unknown; this flag tells the service
                // whether to use it.
                profile.birthTimeSpecified = !state.unknownBirthTime;
                profile.birthCity = state.birthPlace;
                profile.currentCity = state.currentLocation;

                if (ProfileApi.saveProfile(activity, profile)) {
                    try {
                        // Cache updated profile
                        AppSettings.saveProfile(activity, ProfileApi.getProfile(activity));
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                        // If reading back fails, the local copy is built from the values just
                        // sent, with null in the first position.
                        AppSettings.saveProfileData(activity, null, birthDate,
                            state.unknownBirthTime, state.birthPlace, state.currentLocation);
                    }

                    return state;
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }

            // Reached when saveProfile returns false or anything throws; onSaveFinished treats
            // null as a network failure.
            return null;
        }

        @Override
        protected void onPostExecute(ProfileActivity.ProfileState result) {
            onSaveFinished(result);
        }

        protected void onSaveFinished(ProfileActivity.ProfileState result) {
            setWaiting(false);
            hideWaitDialog();
            ProfileActivity activity = (ProfileActivity)getActivity();
            // The task can finish after the fragment is detached, and then there is no activity to
            // update.
            if (activity == null) {
                return;
            }

            // Stored even when null, before the message is chosen.
            activity.setState(result);
            if (result == null) {
                ErrorDialogFragment.newInstance(getString(
                    R.string.profile_save_error,
                    getString(R.string.service_network_error)))
                    .show(activity.getSupportFragmentManager(), "errorDialog");
            } else {
                if (result.notes == null) {
                    Toast.makeText(activity, R.string.message_saved, Toast.LENGTH_SHORT).show();
                    // Track successful event
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);
                    tracker.logEvent("profileSave");
                    if (result.unknownBirthTime) {
                        tracker.logEvent("profileBirthTimeUnknown");
                    }

                    // A refresh is requested only when closeDrawer returns true.
                    if (activity.closeDrawer()) {
                        ((AstroSecretsApplication)activity.getApplication()).requestRefresh();
                    }
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else {
                    ErrorDialogFragment.newInstance(result.notes)
                        .show(activity.getSupportFragmentManager(), "validationErrorDialog");
                }
            }
        }
    }

    @Override
    public void loadData() {
        new ProfileSaveTask().execute();
    }

    private boolean validateLocations(ProfileActivity.ProfileState state) {
        state.notes = null;
        // Checks the birth place before the current location and stops at the first error, so
        // notes ends up null only when both cities pass.
        state.notes = validateCity(getString(R.string.profile_birth_place), state.birthPlace);
        if (state.notes != null) {
            return false;
        }

        state.notes = validateCity(getString(R.string.profile_current_location), state.currentLocation);
        return state.notes == null;
    }

    private String validateCity(String cityTitle, City city) {
        Log.d(TAG, "validateCity: " + city);
        if (City.isInvalid(city)) {
            return cityTitle + ": " + getString(R.string.error_value_required);
        }

        // An id of 0 means only a name is known, so the name is resolved through the service. The
        // resolved id and name then replace the originals in the state itself, and a later save
        // skips the lookup.
        if (city.cityId == 0) {
            City resolved = ProfileApi.resolveCity(city.cityName);
            // A missing result and a result still lacking an id both count as not found, reported
            // with the network error text.
            if (resolved == null || resolved.cityId == 0) {
                return cityTitle + ": " + getString(R.string.error_city_not_found,
                    getString(R.string.service_network_error));
            }
            city.cityId = resolved.cityId;
            city.cityName = resolved.cityName;
        }

        return null;
    }
}
