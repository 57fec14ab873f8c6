// Stand-in for the store billing client (setup, inventory query, purchase flow), written from its callers.
// There is no store here: setup succeeds, nothing is owned and a purchase flow ends cancelled (unpaid);
// only a test's own call to setOwnedPurchases puts a purchase into a query answer (no prices are known),
// and setBillingUnavailable makes setup fail as on a device without the store.
package euso.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final String TAG = BillingClient.class.getName();

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryListener {
        void onQueryFinished(BillingResult result, Map<String, OwnedPurchase> purchases, Map<String, SkuDetails> skuDetails);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, String sku, OwnedPurchase purchase);
    }

    private static Map<String, OwnedPurchase> ownedPurchases = new HashMap<>();
    private static boolean billingUnavailable;

    /** For tests only. */
    public static void setOwnedPurchases(Map<String, OwnedPurchase> purchases) {
        ownedPurchases = purchases != null ? new HashMap<>(purchases) : new HashMap<String, OwnedPurchase>();
    }

    /** For tests only. */
    public static void setBillingUnavailable(boolean unavailable) {
        billingUnavailable = unavailable;
    }

    private final boolean debug;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int pendingRequestCode = -1;
    private String pendingSku;
    private PurchaseListener pendingListener;

    public BillingClient(Context context, String base64PublicKey, boolean debug) {
        this.debug = debug;
    }

    public void startSetup(SetupListener listener) {
        if (debug) {
            Log.d(TAG, "startSetup");
        }
        if (billingUnavailable) {
            listener.onSetupFinished(new BillingResult(BillingResult.RESPONSE_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        listener.onSetupFinished(new BillingResult(BillingResult.RESPONSE_OK, "Setup successful."));
    }

    public void queryInventory(QueryListener listener, List<String> skus) {
        if (debug) {
            Log.d(TAG, "queryInventory: owned " + ownedPurchases.keySet());
        }
        listener.onQueryFinished(new BillingResult(BillingResult.RESPONSE_OK, "Inventory refresh successful."),
                new HashMap<>(ownedPurchases), new HashMap<String, SkuDetails>());
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, final int requestCode,
                                   PurchaseListener listener, String extraData) {
        if (debug) {
            Log.d(TAG, "launchPurchaseFlow: " + sku + " (" + itemType + ")");
        }
        pendingRequestCode = requestCode;
        pendingSku = sku;
        pendingListener = listener;
        // No store activity to start: its result comes back as cancelled.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, Activity.RESULT_CANCELED, null, pendingListener);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data, PurchaseListener listener) {
        if (pendingListener == null || requestCode != pendingRequestCode) {
            return false;
        }
        String sku = pendingSku;
        pendingRequestCode = -1;
        pendingSku = null;
        pendingListener = null;
        if (debug) {
            Log.d(TAG, "handleActivityResult: " + sku + " result " + resultCode);
        }
        if (listener != null) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.RESPONSE_USER_CANCELED, "User canceled."), sku, null);
        }
        return true;
    }

    public void dispose() {
        pendingRequestCode = -1;
        pendingSku = null;
        pendingListener = null;
    }
}
