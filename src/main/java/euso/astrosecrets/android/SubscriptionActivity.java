/*
 * Lists subscription products and runs purchases through the application's BillingManager.
 * loadProducts shows a loading overlay and starts the product query from an AsyncTask. Both query
 * results and setup exceptions end in showProductList, which updates the list on the UI thread and
 * offers a retry dialog on error. A purchase started by startPurchase returns through
 * onActivityResult to the billing helper, then to onPurchaseFinished. That hands it to
 * handlePurchaseResult, which reloads products, shows errors and tracks cancellations.
 */
package euso.astrosecrets.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.List;

import euso.astrosecrets.android.widget.ConfirmDialogFragment;
import euso.astrosecrets.android.widget.ErrorDialogFragment;
import euso.a.a.BillingClient;
import euso.a.a.BillingResult;
import euso.a.a.OwnedPurchase;
import net.astrosecret.woman.R;

/**
 * Activity for managing user subscription selection.
 */
public class SubscriptionActivity extends BaseDrawerActivity
        implements BillingClient.PurchaseListener, ConfirmDialogFragment.OnConfirmListener {
    private static final String logTag = SubscriptionActivity.class.getName();

    private SubscriptionListAdapter productAdapter;

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.subscription_activity_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_activity);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setTitle(getActionBarTitle());

        initDrawer();

        ExpandableListView productList = (ExpandableListView) findViewById(R.id.subscription_list);
        productAdapter = new SubscriptionListAdapter(this);
        productList.setAdapter(productAdapter);

        loadProducts();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance(this)
                .logEvent("showSubscription");
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return false;
    }

    /**
     * Each call empties the list and shows the loading overlay before a new AsyncTask starts. The
     * same method serves the first load, the retry dialog and the reload after a purchase.
     */
    private void loadProducts() {
        // Load products in background and handle setup errors.
        AsyncTask<Void, Void, Throwable> setupTask = new AsyncTask<Void, Void, Throwable>() {

            // Only exceptions thrown while getting the billing manager or starting the query are
            // caught here. The query result arrives later through the callback, which goes
            // straight to showProductList. A null return means setup succeeded.
            protected Throwable loadInBackground(Void... params) {
                try {
                    BillingManager billingManager = ((AstroSecretsApplication) getApplication())
                            .getBillingManager();
                    billingManager.loadProducts(new BillingManager.ProductsCallback() {
                        @Override
                        public void onProductsLoaded(BillingResult result, List<Purchase> products) {
                            showProductList(result, products);
                        }
                    });
                } catch (Throwable error) {
                    return error;
                }
                return null;
            }

            @Override
            protected Throwable doInBackground(Void... params) {
                return loadInBackground(params);
            }

            protected void onError(Throwable error) {
                if (error != null) {
                    Log.e(logTag, "loadProductList setup error: " + error.getMessage(), error);
                    // A setup failure becomes an error BillingResult with code 1001, the exception
                    // message and no products. It then takes the same hide-loading and
                    // retry-dialog path as a failed query.
                    showProductList(new BillingResult(1001, error.getMessage()), null);
                }
            }

            @Override
            protected void onPostExecute(Throwable result) {
                onError(result);
            }
        };

        // Clearing first means a retry or reload never shows the previous products under the
        // loading overlay.
        productAdapter.setProducts(null);
        // Set loading visible.
        findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
        setupTask.execute();
    }

    private void showProductList(final BillingResult result, final List<Purchase> products) {
        Log.d(logTag, "onProductManagerQueryCompleted: " + result);
        // The products callback can run off the main thread, so view and adapter changes are
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.layout_loading).setVisibility(View.GONE);
                productAdapter.setProducts(products);
                // The adapter has already been given the products, null included, before the error
                // check, so a failed query leaves an empty list behind the dialog.
                if (result.isError()) {
                    // Show error when query fails.
                    DialogFragment dialog = ConfirmDialogFragment.newInstance(
                            1 /*request code*/,
                            R.string.subscription_product_query_error, false,
                            R.string.dialog_button_cancel, R.string.dialog_button_retry);
                    // Request code 1 sends the retry button to onConfirm, which calls loadProducts
                    // again. Cancel leaves the empty list.
                    dialog.show(getSupportFragmentManager(), "confirmDialog");
                }
            }
        });
    }

    void startPurchase(String sku) {
        BillingManager billingManager = ((AstroSecretsApplication) getApplication())
                .getBillingManager();
        // This activity is passed as the purchase listener. The outcome comes back later through
        // onActivityResult and onPurchaseFinished, not from this call. Only the monthly and annual
        // SKUs are tracked.
        billingManager.purchaseProduct(SubscriptionActivity.this, this, sku);
        // Track purchase attempt.
        if ("net.astrosecret.monthly.2".equals(sku)) {
            AnalyticsTracker.getInstance(this).logEvent("subscriptionMonthlyBuyStart");
        } else if ("net.astrosecret.annually".equals(sku)) {
            AnalyticsTracker.getInstance(this).logEvent("subscriptionYearlyBuyStart");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BillingManager billingManager = ((AstroSecretsApplication) getApplication())
                .getBillingManager();
        BillingClient helper = billingManager.getHelper();
        // The billing helper sees every activity result first. Normal handling runs only when
        // there is no helper or the helper does not consume the result.
        if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data, this)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPurchaseFinished(final BillingResult result, final String productId,
                                    final OwnedPurchase purchase) {
        Log.d(logTag, "purchaseCompleted: " + result);

        // The purchase callback can arrive off the main thread, and handlePurchaseResult shows
        // dialogs and touches the list, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handlePurchaseResult(result, productId, purchase);
            }
        });
    }

    private void handlePurchaseResult(BillingResult result, String productId,
                                      OwnedPurchase purchase) {
        AstroSecretsApplication application = (AstroSecretsApplication) getApplication();
        // When the billing manager accepts the purchase, products are reloaded and the application
        // is asked to refresh. This happens before any error dialog for the same result.
        if (application.getBillingManager().handlePurchase(result, purchase)) {
            loadProducts();
            application.requestRefresh();
        }

        if (result.isError()) {
            // Show error.
            String errorMessage = getString(R.string.subscription_purchase_flow_error);
            if (result.getMessage() != null) {
                // The billing message, when present, goes after a blank line below the generic
                // purchase error text.
                errorMessage = errorMessage + "\n\n" + result.getMessage();
            }
            ErrorDialogFragment.newInstance(errorMessage)
                    .show(getSupportFragmentManager(), "errorDialog");
        }

        // Cancellations are tracked only when the product id is known and matches one of the two
        // tracked SKUs.
        if (result.isCancelled() && productId != null) {
            // Track purchase cancel.
            if ("net.astrosecret.monthly.2".equals(productId)) {
                AnalyticsTracker.getInstance(this).logEvent("subscriptionMonthlyBuyCancel");
            } else if ("net.astrosecret.annually".equals(productId)) {
                AnalyticsTracker.getInstance(this).logEvent("subscriptionYearlyBuyCancel");
            }
        }
    }

    @Override
    public void onConfirm(int requestCode, boolean remember) {
        // Reload after error.
        if (requestCode == 1) {
            loadProducts();
        }
    }

    @Override
    public void onCancel(int requestCode) {
    }
}
