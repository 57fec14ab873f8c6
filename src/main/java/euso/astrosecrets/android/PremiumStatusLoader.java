/*
 * Checks off the main thread whether the user has premium access through
 * AstroSecretsApplication.hasAccess, and caches the Boolean. A restarted loader redelivers the
 * cached value without a new check until a reset or cancel clears it.
 */
package euso.astrosecrets.android;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

public class PremiumStatusLoader extends AsyncTaskLoader<Boolean> {
    private static final String TAG = PremiumStatusLoader.class.getName();

    private Boolean pendingResult = null;

    public PremiumStatusLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        Log.d(TAG, "onStartLoading: " + pendingResult);

        // A cached result is handed back at once; otherwise a background load starts.
        if (pendingResult != null) {
            deliverResult(pendingResult);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        Log.d(TAG, "onStopLoading");
        cancelLoad();
    }

    @Override
    protected void onReset() {
        Log.d(TAG, "onReset");
        super.onReset();
        onStopLoading();
        pendingResult = null;
    }

    @Override
    public void onCanceled(Boolean data) {
        Log.d(TAG, "onCanceled: " + data);
        super.onCanceled(data);
        pendingResult = null;
    }

    @Override
    public void deliverResult(Boolean data) {
        Log.d(TAG, "deliverResult: " + data);

        // Stored even while stopped, so the next onStartLoading delivers it.
        pendingResult = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public Boolean loadInBackground() {
        Log.d(TAG, "loadInBackground");
        try {
            // An exception yields false rather than no result.
            return AstroSecretsApplication.hasAccess(getContext(), false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return false;
    }
}
