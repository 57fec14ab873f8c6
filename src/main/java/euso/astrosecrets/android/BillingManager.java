/*
 * Builds and keeps the subscription product list (free week, monthly, yearly), checks owned
 * purchases through BillingClient and picks the product the user currently has. loadProducts
 * either answers from the cached list or runs setup, then an inventory query, then
 * onQueryFinished, which rebuilds the list, merges prices and verified purchases through
 * updateProducts and calls back. Purchases start in purchaseProduct, and handlePurchase merges a
 * finished purchase into the same list. The list, the cache stamp and the client are guarded by
 * the BillingManager class lock, which every instance shares.
 */
package euso.astrosecrets.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;
import euso.a.a.BillingClient;
import euso.a.a.BillingResult;
import euso.a.a.OwnedPurchase;
import euso.a.a.SignatureVerifier;
import euso.a.a.SkuDetails;
import euso.astrosecrets.android.date.DateHelper;
import net.astrosecret.woman.R;

public final class BillingManager {
    private static final String TAG = BillingManager.class.getName();

    /**
     * Receives a copy of the product values in list order: free, monthly, yearly.
     */
    public interface ProductsCallback {
        void onProductsLoaded(BillingResult status, List<Purchase> products);
    }

    /**
     * Application context, so the manager holds no reference to the activity that created it.
     */
    private Context appContext;
    private BillingClient helper;
    /**
     * Product chosen by pickActiveProduct during the last updateProducts; null until one has run.
     */
    private Purchase selectedProduct;
    /**
     * Keyed by package name; insertion order is the order callbacks receive.
     */
    private LinkedHashMap<String, Purchase> products;
    /**
     * Holds the day of the last successful inventory query; loadProducts compares it with today to
     * decide whether to reuse the list.
     */
    private DateTime profileCreatedDate;

    public BillingManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public Purchase getSelectedProduct() {
        return selectedProduct;
    }

    public void loadProducts(final ProductsCallback callback) {
        // The lock is released before startSetup, so two calls that both miss the cache each run
        // setup and a query.
        synchronized (BillingManager.class) {
            TimeZone tz = TimeZone.getDefault();
            // The cache needs both the stamp from the last successful query and a built list; the
            // stamp is checked against the default time zone to decide whether it still holds. Until
            // a verified subscription clears the refresh flag the list is built again, so a profile
            // saved today starts its free week at once.
            if (profileCreatedDate != null && DateTime.now(tz).isSameDayAs(profileCreatedDate) && products != null
                    && !AppSettings.isRefreshNeeded(appContext)) {
                if (callback != null) {
                    // The cached answer reports response 0 with no message, the same code
                    // onSetupFinished treats as success.
                    callback.onProductsLoaded(new BillingResult(0, null), new ArrayList<>(products.values()));
                }
                //no need to request details from billing backend
                return;
            }
        }

        // Chain: startSetup, onSetupFinished, queryInventory, onQueryFinished, callback; the
        // callback also fires on the failure paths.
        getHelper().startSetup(new BillingClient.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult billingResult) {
                BillingManager.this.onSetupFinished(callback, billingResult);
            }
        });
    }

    public void purchaseProduct(final Activity activity, final BillingClient.PurchaseListener listener, final String sku) {
        Log.d(TAG, "purchaseProduct: " + sku);

        // Only an exception thrown directly by startSetup reaches onPostExecute; results delivered
        // to the setup listener go through startPurchaseFlow instead.
        new AsyncTask<Void, Void, Throwable>() {
            @Override
            protected Throwable doInBackground(Void... params) {
                try {
                    getHelper().startSetup(new BillingClient.SetupListener() {
                        @Override
                        public void onSetupFinished(BillingResult billingResult) {
                            startPurchaseFlow(activity, listener, sku, billingResult);
                        }
                    });
                    return null;
                }
                catch (Throwable e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Throwable error) {
                // Runs on the UI thread; a null error means setup was started, so nothing is
                // reported here.
                onSetupError(error);
            }

            protected void onSetupError(Throwable error) {
                if (error != null) {
                    Log.e(TAG, "purchaseProduct setup error: " + error.getMessage(), error);
                    // 1001 is the code used for caught exceptions, here and in startPurchaseFlow
                    // and onSetupFinished, with the exception message as text.
                    listener.onPurchaseFinished(
                            new BillingResult(1001, error.getMessage()),
                            sku,
                            null);
                }
            }
        }.execute();
    }

    private void startPurchaseFlow(final Activity activity, final BillingClient.PurchaseListener listener, final String sku, final BillingResult setupResult) {
        // The purchase flow needs the activity, so it is posted to the activity's UI thread
        // whichever thread delivered the setup result.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (setupResult.isSuccess()) {
                    try {
                        // Launches a "subs" purchase with request code 8433 and an empty extra
                        // string.
                        getHelper().launchPurchaseFlow(activity, sku, "subs", 8433, listener, "");
                    } catch (Throwable e) {
                        Log.e(TAG, "startPurchaseFlow error: " + e.getMessage(), e);
                        listener.onPurchaseFinished(
                                new BillingResult(1001, e.getMessage()),
                                sku,
                                null);
                    }
                } else {
                    //setup error
                    listener.onPurchaseFinished(setupResult, sku, null);
                }
            }
        });
    }

    /**
     * Returns true whenever the result succeeds and a purchase is given, whether or not the
     * signature check then marks the item; on false the list is left untouched.
     */
    public boolean handlePurchase(BillingResult result, OwnedPurchase purchase) {
        if (result.isSuccess() && purchase != null) {
            synchronized (BillingManager.class) {
                // A single-entry map keyed by the purchased sku, so only that sku's category in
                // updateProducts can be confirmed.
                Map<String, OwnedPurchase> purchases = Collections.singletonMap(purchase.getSku(), purchase);
                if (products == null) {
                    // The list is built here if no query has run yet, so a purchase made before
                    // loadProducts still updates the selection.
                    products = buildProductList();
                }
                // Null details keep the prices already in the list.
                updateProducts(products, result, purchases, null);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes both the instance monitor and the class lock; the helper field stays set afterwards.
     */
    public synchronized void dispose() {
        synchronized (BillingManager.class) {
            if (helper != null) {
                helper.dispose();
            }
        }
    }

    private void onSetupFinished(final ProductsCallback callback, final BillingResult result) {
        Log.i(TAG, "IAB setup completed: " + result.getResponse());

        if (result.getResponse() == 0) {
            try {
                ArrayList<String> skuList = new ArrayList<>();
                skuList.add("net.astrosecret.monthly.2");
                skuList.add("net.astrosecret.annually");

                getHelper().queryInventory(new BillingClient.QueryListener() {
                    @Override
                    public void onQueryFinished(BillingResult result, Map<String, OwnedPurchase> purchases, Map<String, SkuDetails> skuDetails) {
                        BillingManager.this.onQueryFinished(callback, result, purchases, skuDetails);
                    }
                }, skuList);
            } catch (Exception e) {
                Log.e(TAG, "queryPurchases error: " + e.getMessage(), e);
                // A failure result with code 1001 still leads to a product list with default
                // prices and no verified subscription.
                onQueryFinished(callback, new BillingResult(1001, e.getMessage()), null, null);
            }
        } else {
            // The setup failure is passed on with null maps, so the list is rebuilt with default
            // prices.
            onQueryFinished(callback, result, null, null);
        }
    }

    private void onQueryFinished(ProductsCallback callback, BillingResult result, Map<String, OwnedPurchase> purchases, Map<String, SkuDetails> skuDetails) {
        Log.i(TAG, "IAB query completed: " + result.getResponse());
        synchronized (BillingManager.class) {
            // The list is rebuilt from scratch each time, so statuses verified by an earlier query
            // do not carry over.
            products = buildProductList();
            updateProducts(products, result, purchases, skuDetails);
            if (result.isSuccess()) {
                // The stamp is set only on success, so after a failed query the next loadProducts
                // queries again.
                profileCreatedDate = DateTime.today(TimeZone.getDefault());
            }
        }

        if (callback != null) {
            // Values are copied so callers cannot change the shared map.
            callback.onProductsLoaded(result, new ArrayList<>(products.values()));
        }
    }

    //builds the full product list from scratch
    private LinkedHashMap<String, Purchase> buildProductList() {
        // In every entry orderId holds the title, purchaseToken the description and receipt the
        // displayed price.
        final LinkedHashMap<String, Purchase> products = new LinkedHashMap<>();

        Purchase freePackage = new Purchase();
        freePackage.packageName = "net.astrosecret.free";
        // Status 1 is the value that pickActiveProduct treats as active.
        freePackage.status = 1;

        freePackage.orderId = appContext.getString(R.string.product_subs_free_title);
        freePackage.purchaseToken = appContext.getString(R.string.product_subs_free_description);

        freePackage.receipt = null;
        products.put(freePackage.packageName, freePackage);

        //currently we allow to use free period for only 1 week
        DateTime today = DateTime.today(TimeZone.getDefault());
        DateTime profileCreatedDate = loadProfileCreatedDate();
        Log.d(TAG, "profileCreatedDate: " + profileCreatedDate);

        // Example: a profile date 8 days before today gives numDaysFrom 8, which is more than 7,
        // so the free entry gets status 2 and the expired text; 7 days still counts as within the
        // free week, and an unknown date counts as expired.
        if (profileCreatedDate == null || profileCreatedDate.numDaysFrom(today) > 7) {
            //free period is gone or it's not possible to determinate profile creation date
            freePackage.status = 2;
            freePackage.purchaseToken = appContext.getString(R.string.product_subs_free_expired_description);
        }


        Purchase monthPackage = new Purchase();
        monthPackage.packageName = "net.astrosecret.monthly.2";
        //DO NOT touch status here as billing item has its own state
        monthPackage.orderId = appContext.getString(R.string.product_subs_monthly_title);
        monthPackage.purchaseToken = appContext.getString(R.string.product_subs_monthly_description);
        // Default price text, replaced in updateProduct by the backend price when the details
        // carry one.
        monthPackage.receipt = "$2.99";

        products.put(monthPackage.packageName, monthPackage);

        Purchase yearPackage = new Purchase();
        yearPackage.packageName = "net.astrosecret.annually";
        //DO NOT touch status here as billing item has its own state
        yearPackage.orderId = appContext.getString(R.string.product_subs_yearly_title);
        yearPackage.purchaseToken = appContext.getString(R.string.product_subs_yearly_description);
        yearPackage.receipt = "$9.99";

        products.put(yearPackage.packageName, yearPackage);

        return products;
    }

    private DateTime loadProfileCreatedDate() {
        DateTime result = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Stored as a string and parsed by DateHelper.parseDayStart; a missing or empty value
        // falls back to the install time.
        String dateValue = sp.getString("profile_created_date", null);
        if (dateValue == null || dateValue.length() == 0) {
            //when failed to load profile created date compute it by package install time as a fallback
            try {
                PackageInfo pkgInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                long firstInstallTime = pkgInfo.firstInstallTime;
                TimeZone tz = TimeZone.getDefault();
                // Install instant in the default zone; if the package lookup fails the result
                // stays null, which marks the free entry as expired.
                result = DateTime.forInstant(firstInstallTime, tz);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            result = DateHelper.parseDayStart(dateValue);
        }

        return result;
    }

    private void updateProducts(LinkedHashMap<String, Purchase> products, BillingResult result, Map<String, OwnedPurchase> purchases, Map<String, SkuDetails> details) {
        // May be null; both resetPending calls check for that.
        Purchase free = products.get("net.astrosecret.free");

        List<String> skuList = new ArrayList<>();
        // A valid purchase of either monthly sku confirms the monthly entry.
        skuList.add("net.astrosecret.monthly");
        skuList.add("net.astrosecret.monthly.2");

        if (updateProduct(products.get("net.astrosecret.monthly.2"), result, purchases, details, skuList) && free != null) {
            //monthly subscription is purchased - no need to use free period
            free.resetPending();
        }

        skuList = new ArrayList<>();
        skuList.add("net.astrosecret.annually");

        if (updateProduct(products.get("net.astrosecret.annually"), result, purchases, details, skuList) && free != null) {
            //yearly subscription is purchased - no need to use free period
            free.resetPending();
        }

        // Picks from the field, which both callers have just set to the list being updated.
        selectedProduct = pickActiveProduct(this.products);

        //a verified product is active, so no refresh is needed
        if (result.isSuccess() && selectedProduct != null && selectedProduct.isPending()) {
            AppSettings.setRefreshNeeded(appContext, false);
        }
    }

    /**
     * Copies the backend price into the item when one is given, then sets status 1 if any sku in
     * otherSkuList has a valid owned purchase; returns item.isPending(), or false for a null item.
     */
    private boolean updateProduct(Purchase item, BillingResult result, Map<String, OwnedPurchase> purchases, Map<String, SkuDetails> details, List<String> otherSkuList) {
        Log.d(TAG, "updateProduct: " + item);

        if (item != null) {
            SkuDetails itemDetails = details != null ? details.get(item.packageName) : null;

            if (itemDetails != null && itemDetails.getPrice() != null) {
                item.receipt = itemDetails.getPrice();
            }

            if (result.isSuccess() && purchases != null) {
                //a valid purchase of any sku from the same category confirms the item
                for (String otherSkuCode : otherSkuList) {
                    OwnedPurchase otherPurchase = purchases.get(otherSkuCode);
                    if (isPurchaseValid(otherPurchase, result.isSuccess())) {
                        item.status = 1;
                        Log.d(TAG, "updateProduct: verified: " + item);
                        break;
                    }
                }
            }

            return item.isPending();
        }
        return false;
    }

    /**
     * Valid only when the purchase is non-null, isOk holds, the purchase state is 0 and
     * SignatureVerifier accepts the original JSON and signature under getPublicKey for that sku;
     * any exception counts as invalid.
     */
    private boolean isPurchaseValid(OwnedPurchase purchase, boolean isOk) {
        if (purchase != null && isOk) {
            try {
                if (purchase.getPurchaseState() != 0) {
                    Log.i(TAG, "verifyPurchase: invalid state: " + purchase.getPurchaseState());
                    return false;
                }

                if (SignatureVerifier.verifyPurchase(
                        getPublicKey(),
                        purchase.getOriginalJson(),
                        purchase.getSignature(),
                        purchase.getSku())) {
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return false;
    }

    /**
     * Preference order: yearly with status 1, then monthly with status 1, otherwise the free entry
     * whatever its status; for example, with both subscriptions verified the yearly one is picked.
     */
    private Purchase pickActiveProduct(LinkedHashMap<String, Purchase> products) {
        Purchase yearly = products.get("net.astrosecret.annually");
        if (yearly != null && yearly.status == 1) {
            return yearly;
        }

        Purchase monthly = products.get("net.astrosecret.monthly.2");
        if (monthly != null && monthly.status == 1) {
            return monthly;
        }

        return products.get("net.astrosecret.free");
    }

    /**
     * Created once under the class lock with the application context and public key; later calls
     * reuse it, so setup, query and purchase share one client.
     */
    protected BillingClient getHelper() {
        synchronized (BillingManager.class) {
            if (helper == null) {
                helper = new BillingClient(appContext, getPublicKey(), true);
            }
            return helper;
        }
    }

    /**
     * Builds the same key string on each call; it is used both to create the client and to check
     * signatures.
     */
    private final String getPublicKey() {
        return new StringBuffer()
                .append("YOUR_LICENSE_KEY_PART_1")
                .append("YOUR_LICENSE_KEY_PART_2")
                .append("YOUR_LICENSE_KEY_PART_3")
                .append("YOUR_LICENSE_KEY_PART_4")
                .append("YOUR_LICENSE_KEY_PART_5")
                .toString();
    }
}
