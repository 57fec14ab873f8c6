package euso.astrosecrets.android;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import euso.a.a.BillingResult;
import euso.astrosecrets.android.calendar.Profile;
import euso.astrosecrets.android.calendar.ProfileApi;
import euso.astrosecrets.android.calendar.ProfileException;

/**
 * Owns the one BillingManager and answers whether the premium content may be shown.
 */
public class AstroSecretsApplication extends Application {
    private static final String TAG = AstroSecretsApplication.class.getName();

    private BillingManager billingManager;
    private boolean refreshRequested = false;

    @Override
    public void onCreate() {
        super.onCreate();
        billingManager = new BillingManager(this);
        FacebookHelper.initSdk(this);
        AlarmScheduler.scheduleFromDefaultPreferences(this);
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    /**
     * The month calendar reloads when it is next shown.
     */
    public void requestRefresh() {
        refreshRequested = true;
    }

    /**
     * Returns whether a refresh was requested and clears the request.
     */
    public boolean takeRefreshRequest() {
        boolean requested = refreshRequested;
        refreshRequested = false;
        return requested;
    }

    /**
     * Blocks while the products load (at most 30 s): call it off the UI thread.
     */
    public static boolean hasAccess(Context context, boolean force) {
        BillingManager manager = ((AstroSecretsApplication) context.getApplicationContext()).getBillingManager();
        if (force || manager.getSelectedProduct() == null || AppSettings.isRefreshNeeded(context)) {
            final CountDownLatch loaded = new CountDownLatch(1);
            manager.loadProducts(new BillingManager.ProductsCallback() {
                @Override
                public void onProductsLoaded(BillingResult status, List<Purchase> products) {
                    loaded.countDown();
                }
            });
            try {
                if (!loaded.await(30, TimeUnit.SECONDS)) {
                    Log.e(TAG, "hasAccess: products not loaded in time");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Status 1 is the free week or a verified subscription.
        Purchase product = manager.getSelectedProduct();
        Log.d(TAG, "hasAccess: " + product);
        return product != null && product.status == Purchase.STATUS_PENDING;
    }

    /**
     * With loadProfile the profile is first fetched from the service and stored; a failed fetch
     * throws.
     */
    public static boolean hasAccessWithProfile(Context context, boolean force, boolean loadProfile)
            throws ProfileException {
        if (loadProfile) {
            Profile profile = ProfileApi.getProfile(context);
            if (profile == null) {
                throw new ProfileException("Profile could not be loaded", 0);
            }
            AppSettings.saveProfile(context, profile);
        }
        return hasAccess(context, force);
    }
}
