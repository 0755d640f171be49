/*
 * Wraps the Play Billing client for one-time in-app products and a shortcut to the app's store
 * page. The constructor builds the client and connects at once. On connection it queries the four
 * product ids, but only to log them, so launchBillingFlow queries the chosen id again before
 * checkout starts. Results arrive in onPurchasesUpdated, each non-pending purchase is consumed,
 * and the outcome reaches the BillingCallback on the UI thread, but only when the stored context
 * is an Activity. The isConnected flag, set by the connection listener and read by
 * launchBillingFlow, decides whether a purchase starts or a reconnect is tried.
 */
package com.renroza.glass.widgets.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;


import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.WidgetUtils;

public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    // Product IDs
    private static final String PRODUCT_ID_COFFEE = "d_coffee";
    private static final String PRODUCT_ID_PIZZA ="d_pizza";
    private static final String PRODUCT_ID_DINNER = "dd_dinner";
    /**
     * Billing never sees this id through launchBillingFlow, because a request for "rate_app" opens
     * the store page instead; queryProductDetails still includes it in its lookup.
     */
    private static final String PRODUCT_ID_CHOCOLATE = "rate_app";



    private BillingClient billingClient;
    private final Context context;
    /**
     * Set true only by a successful setup and false on disconnect; launchBillingFlow will not
     * start a purchase while it is false.
     */
    private boolean isConnected = false;
    /**
     * May be null; every report checks it first, so events that happen before setBillingCallback
     * is called are only logged.
     */
    private BillingCallback billingCallback;
    private final ExecutorService executorService;

    public interface BillingCallback {
        void onPurchaseComplete();
        void onPurchaseError(String error);
    }

    /**
     * The connection starts during construction, so a setup failure that arrives before
     * setBillingCallback is called is only logged.
     */
    public BillingManager(Context context) {
        this.context = context;
        this.executorService = Executors.newSingleThreadExecutor();
        initializeBillingClient();
    }

    /**
     * enableOneTimeProducts lets purchases in the PENDING state reach onPurchasesUpdated, where
     * handlePurchase leaves them unconsumed.
     */
    private void initializeBillingClient() {
        // Set up the billing client builder with this class as purchase listener
        // Enable pending purchases
        this.billingClient = BillingClient.newBuilder(context).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();

        // Start connection to Google Play Billing
        connectToPlayBilling();
    }


    /**
     * After a disconnect the next launchBillingFlow connects again.
     */
    private void connectToPlayBilling() {
        Log.d(TAG, "Connecting to billing service...");

        // The result arrives later through the listener, not as a return value, so isConnected
        // stays false until onBillingSetupFinished runs; a launchBillingFlow call right after
        // construction therefore takes the reconnect path.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // 0 is BillingResponseCode.OK; any other code leaves isConnected as it was and
                // reports the debug message.
                if (result.getResponseCode() == 0) {
                    Log.d(TAG, "Billing client connected successfully");
                    isConnected = true;
                    queryProductDetails();
                } else {
                    Log.e(TAG, "Billing client connection failed: " + result.getDebugMessage());
                    if (billingCallback != null && context instanceof Activity) {
                        ((Activity) context).runOnUiThread(() ->
                                billingCallback.onPurchaseError("Failed to connect to billing service: " + result.getDebugMessage()));
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected.");
                isConnected = false;
            }
        });
    }

    /**
     * Requests details for all four ids in one query. The returned list is neither stored nor used
     * for launching, so a success only logs the count, and a failure only produces an error
     * report.
     */
    private void queryProductDetails() {
        Log.d(TAG, "Querying product details...");

        // Create product list
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(PRODUCT_ID_CHOCOLATE).setProductType("inapp").build());
        productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(PRODUCT_ID_COFFEE).setProductType("inapp").build());
        productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(PRODUCT_ID_PIZZA).setProductType("inapp").build());
        productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(PRODUCT_ID_DINNER).setProductType("inapp").build());


        // Build the query
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    if (billingResult.getResponseCode() == 0) {
                        Log.d(TAG, "Product details query successful. Found " +
                                productDetailsList.size() + " products");
                    } else {
                        Log.e(TAG, "Failed to query product details: " + billingResult.getDebugMessage());
                        if (billingCallback != null && context instanceof Activity) {
                            ((Activity) context).runOnUiThread(() ->
                                    billingCallback.onPurchaseError("Failed to get product details: " + billingResult.getDebugMessage()));
                        }
                    }
                }
        );
    }

    /**
     * productId must be non-null, since equals is called on it. "rate_app" skips billing and opens
     * the store page. Any other id needs a live connection and is looked up by a fresh
     * single-product query, whose result goes to launchPurchaseFlow on the library's callback
     * thread.
     */
    public void launchBillingFlow(Activity activity, String productId) {
        if(productId.equals("rate_app")) {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            // setMarketData fills the intent using the market: prefix. If no app handles it, the
            // catch retries with the https prefix, and a second ActivityNotFoundException is not
            // caught.
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), marketIntent);
            try {
                context.startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                WidgetUtils.setMarketData(context, new StringBuilder("https://play.google.com/store/apps/details?id="), marketIntent);
                context.startActivity(marketIntent);
            }
            return;
        }
        // The purchase is not queued: a reconnect starts and the caller gets an error at once, so
        // the user must try again after setup finishes.
        if (!isConnected) {
            Log.e(TAG, "Billing client not connected. Attempting to reconnect...");
            connectToPlayBilling();
            if (billingCallback != null && context instanceof Activity) {
                ((Activity) context).runOnUiThread(() ->
                        billingCallback.onPurchaseError("Billing service not connected. Please try again."));
            }
            return;
        }

        Log.d(TAG, "Launching billing flow for product: " + productId);

        // Create product detail query
        QueryProductDetailsParams.Product productQuery = QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType("inapp").build();

        List<QueryProductDetailsParams.Product> productList = List.of(productQuery);

        // Query product details
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    launchPurchaseFlow(activity, productId, billingResult, productDetailsList);
                }
        );
    }

    /**
     * Continues only with code 0 and at least one detail, and uses the first entry only. The offer
     * token is copied when present; details of a subscription with no offer token make it throw.
     */
    private void launchPurchaseFlow(Activity activity, String productId,
                                    BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() == 0 && !productDetailsList.isEmpty()) {
            ProductDetails productDetails = productDetailsList.get(0);

            // Create the product details parameters
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = List.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());

            // Create the billing flow parameters
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

            // Launch the billing flow
            activity.runOnUiThread(() -> {
                // Runs on the passed activity's UI thread. A launch error here calls the callback
                // directly, without the Activity check used elsewhere, because it is already on a
                // UI thread.
                BillingResult launchResult = billingClient.launchBillingFlow(activity, billingFlowParams);
                if (launchResult.getResponseCode() != 0) {
                    Log.e(TAG, "Failed to launch billing flow: " + launchResult.getDebugMessage());
                    if (billingCallback != null) {
                        billingCallback.onPurchaseError("Failed to start purchase: " + launchResult.getDebugMessage());
                    }
                }
            });

        } else {
            // Also reached when the query returns a non-zero code, so the message says "Product
            // not found" even when the query itself failed.
            Log.e(TAG, "Product details not found for: " + productId);
            if (billingCallback != null && context instanceof Activity) {
                ((Activity) context).runOnUiThread(() ->
                        billingCallback.onPurchaseError("Product not found: " + productId));
            }
        }
    }

    /**
     * The library calls this with the results of launchBillingFlow. Code 0 with a null list falls
     * through to the last branch and is reported as an error. Code 1 (USER_CANCELED) goes to
     * onPurchaseError as "Purchase cancelled", so the callback sees a cancellation as an error.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "Purchases updated. Response code: " + billingResult.getResponseCode());

        if (billingResult.getResponseCode() == 0 && purchases != null) {
            // Each purchase is handled on its own, so two purchases in one update can each lead to
            // an onPurchaseComplete call.
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == 1) {
            Log.d(TAG, "Purchase cancelled by user");
            if (billingCallback != null && context instanceof Activity) {
                ((Activity) context).runOnUiThread(() ->
                        billingCallback.onPurchaseError("Purchase cancelled"));
            }
        } else {
            Log.e(TAG, "Purchase failed: " + billingResult.getDebugMessage());
            if (billingCallback != null && context instanceof Activity) {
                ((Activity) context).runOnUiThread(() ->
                        billingCallback.onPurchaseError("Error processing purchase: " + billingResult.getDebugMessage()));
            }
        }
    }

    /**
     * Any state other than PENDING is consumed, which makes these one-time products buyable again.
     * Pending purchases produce no callback from this method.
     */
    private void handlePurchase(Purchase purchase) {
        // Collect the product ids of the purchase for logging
        List<String> productIds = purchase.getProducts();
        Log.d(TAG, "Handling purchase: " + productIds);

        // Pending purchases (PENDING) are not consumed
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PENDING) {
            // Consume the purchase
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

            billingClient.consumeAsync(
                    consumeParams,
                    (billingResult, consumedToken) -> onPurchaseConsumed(billingResult, consumedToken)
            );
        }
    }

    /**
     * Success is reported only after consumption, so onPurchaseComplete means the purchase was
     * consumed, not just paid for.
     */
    private void onPurchaseConsumed(BillingResult billingResult, String purchaseToken) {
        if (billingResult.getResponseCode() == 0) {
            Log.d(TAG, "Purchase consumed successfully");
            if (billingCallback != null && context instanceof Activity) {
                // Notify UI of successful purchase
                ((Activity) context).runOnUiThread(() ->
                        reportPurchaseComplete());
            }
        } else {
            Log.e(TAG, "Error consuming purchase: " + billingResult.getDebugMessage());
            if (billingCallback != null && context instanceof Activity) {
                // Notify UI of purchase error
                ((Activity) context).runOnUiThread(() ->
                        reportPurchaseProcessingError(billingResult));
            }
        }
    }

    /**
     * Runs on the UI thread and relies on the null check that onPurchaseConsumed made before
     * posting it.
     */
    private void reportPurchaseComplete() {
        billingCallback.onPurchaseComplete();
    }

    private void reportPurchaseProcessingError(BillingResult billingResult) {
        billingCallback.onPurchaseError("Error processing purchase: " + billingResult.getDebugMessage());
    }

    /**
     * Ends the billing connection and shuts down the single-thread executor created in the
     * constructor.
     */
    public void destroy() {
        Log.d(TAG, "Destroying billing manager");
        if (billingClient != null) {
            billingClient.endConnection();
        }
        executorService.shutdown();
    }

    /**
     * Replaces any earlier callback; passing null silences all reports, since each report checks
     * for null first.
     */
    public void setBillingCallback(BillingCallback callback) {
        this.billingCallback = callback;
    }
}
