/*
 * Refreshes the user's profile in the background behind a wait dialog, then reloads the profile
 * screen's preferences. ProfileSyncTask calls AstroSecretsApplication.hasAccessWithProfile and
 * hands any throwable to onSyncFinished instead of throwing it, and onSyncFinished shows a load
 * error dialog on failure.
 */
package euso.astrosecrets.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import euso.astrosecrets.android.widget.BaseWaitFragment;
import euso.astrosecrets.android.widget.ErrorDialogFragment;
import net.astrosecret.woman.R;

public class ProfileSyncFragment extends BaseWaitFragment {

    public static final String TAG = ProfileSyncFragment.class.getName();

    private class ProfileSyncTask extends AsyncTask<Void, Void, Throwable> {
        @Override
        protected void onPreExecute() {
            setWaiting(true);
            showWaitDialog();
        }

        @Override
        protected Throwable doInBackground(Void... none) {
            try {
                Activity activity = getActivity();
                AstroSecretsApplication.hasAccessWithProfile(activity, false, true);
                return null;
            } catch (Throwable ex) {
                Log.e(TAG, ex.getMessage(), ex);
                // Returned instead of rethrown, so onPostExecute on the UI thread decides how to
                // report it.
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Throwable result) {
            onSyncFinished(result);
        }

        protected void onSyncFinished(Throwable result) {
            setWaiting(false);
            hideWaitDialog();
            ProfileActivity activity = (ProfileActivity)getActivity();
            // The task may outlive the fragment's attachment; without an activity, nothing is
            // shown or reloaded.
            if (activity == null) {
                return;
            }

            // Preferences are reloaded after a failure as well, once the error dialog is shown.
            if (result != null) {
                ErrorDialogFragment.newInstance(getString(
                    R.string.profile_load_error,
                    getString(R.string.service_network_error)))
                    .show(activity.getSupportFragmentManager(), "errorDialog");
            }

            // Reload preferences
            activity.loadPreferences();
        }
    }

    @Override
    public void loadData() {
        new ProfileSyncTask().execute();
    }
}
