package com.renroza.glass.widgets.helper;

import U0.t_2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;


import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.C_2;

import i.L_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import m1.j;
import m1.s_2;
import m1.u_2;

import n.D_2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connects to the billing service for four one-time products and is the purchase listener set on
 * the client builder. Results go to the optional BillingCallback on the UI thread. Most paths
 * report only when the constructor's context is an Activity; otherwise they only log.
 */
public class BillingManager implements j {
    private static final String TAG = "BillingManager";

    // Product IDs
    private static final String PRODUCT_ID_COFFEE = "d_coffee";
    private static final String PRODUCT_ID_PIZZA ="d_pizza";
    private static final String PRODUCT_ID_DINNER = "dd_dinner";
    /**
     * Nothing is bought under this id: launchBillingFlow opens the store listing for it instead.
     * It is still part of the product details query.
     */
    private static final String PRODUCT_ID_CHOCOLATE = "rate_app";



    private m1.a_2 billingClient;
    private final Context context;
    /**
     * Set only from the setup callback, after result code 0, and cleared on disconnect.
     * launchBillingFlow refuses purchases while it is false.
     */
    private boolean isConnected = false;
    private BillingCallback billingCallback;
    private final ExecutorService executorService;

    public interface BillingCallback {
        void onPurchaseComplete();
        void onPurchaseError(String error);
    }

    /**
     * Connecting starts here. Any setup failure reported before setBillingCallback is called is
     * only logged.
     */
    public BillingManager(Context context) {
        this.context = context;
        this.executorService = Executors.newSingleThreadExecutor();
        initializeBillingClient();
    }

    private void initializeBillingClient() {
        // Set up the billing client builder with this class as purchase listener
        a0.d_2 clientBuilder = new a0.d_2(context);
        // The listener and pending-purchase params must be set before the checks below, which
        // throw if either is null.
        clientBuilder.c = this;
        // Enable pending purchases
        clientBuilder.a = new N3.f_2();
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        if ((BillingManager) clientBuilder.c == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }
        if ((N3.f_2) clientBuilder.a == null) {
            throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
        }

        m1.b_2 client;
        if ((BillingManager) clientBuilder.c != null) {
            N3.f_2 pendingPurchasesParams = (N3.f_2) clientBuilder.a;
            BillingManager listener = (BillingManager) clientBuilder.c;
            // clientBuilder.a() picks between the two client types; both get the same params,
            // context and listener.
            client = clientBuilder.a()
                    ? new s_2(pendingPurchasesParams, context, listener)
                    : new m1.b_2(pendingPurchasesParams, context, listener);
        } else {
            N3.f_2 pendingPurchasesParams = (N3.f_2) clientBuilder.a;
            client = clientBuilder.a()
                    ? new s_2(pendingPurchasesParams, context)
                    : new m1.b_2(pendingPurchasesParams, context);
        }
        this.billingClient = client;

        // Start connection to Google Play Billing
        connectToPlayBilling();
    }


    /**
     * Every disconnect calls this again at once, with no delay or retry limit.
     */
    private void connectToPlayBilling() {
        Log.d(TAG, "Connecting to billing service...");

        billingClient.e(new m1.c_2() {
            @Override
            public void onBillingSetupFinished(m1.f_2 result) {
                // Only code 0 marks the client connected and triggers the product query.
                if (result.a == 0) {
                    Log.d(TAG, "Billing client connected successfully");
                    isConnected = true;
                    queryProductDetails();
                } else {
                    Log.e(TAG, "Billing client connection failed: " + result.b);
                    if (billingCallback != null && context instanceof Activity) {
                        ((Activity) context).runOnUiThread(() ->
                                billingCallback.onPurchaseError("Failed to connect to billing service: " + result.b));
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected. Attempting to reconnect...");
                isConnected = false;
                // Try to reconnect
                connectToPlayBilling();
            }
        });
    }

    /**
     * The query result is only logged, not stored, so launchBillingFlow queries each product again
     * before buying.
     */
    private void queryProductDetails() {
        Log.d(TAG, "Querying product details...");

        // Create product list
        List<m1.k> productList = new ArrayList<>();
        // All four products are built the same way, with type "inapp" (one-time products).
        t_2 chocolateProduct = new t_2(11, false);
        chocolateProduct.b = PRODUCT_ID_CHOCOLATE;
        chocolateProduct.c = "inapp";
        productList.add(chocolateProduct.a());
        t_2 coffeeProduct = new t_2(11, false);
        coffeeProduct.b = PRODUCT_ID_COFFEE;
        coffeeProduct.c = "inapp";
        productList.add(coffeeProduct.a());
        t_2 pizzaProduct = new t_2(11, false);
        pizzaProduct.b = PRODUCT_ID_PIZZA;
        pizzaProduct.c = "inapp";
        productList.add(pizzaProduct.a());
        t_2 dinnerProduct = new t_2(11, false);
        dinnerProduct.b = PRODUCT_ID_DINNER;
        dinnerProduct.c = "inapp";
        productList.add(dinnerProduct.a());


        // Build the query
        L_2 queryBuilder = new L_2();
        queryBuilder.e(productList);
        // The builder's guard throws if e() left the product list unset; this list always holds
        // four entries.
        if ((C_2) queryBuilder.h == null) {
            throw new IllegalArgumentException("Product list must be set to a non empty list.");
        }
        com.bumptech.glide.f_2 queryProductDetailsParams = new com.bumptech.glide.f_2(queryBuilder);

        billingClient.d(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    if (billingResult.a == 0) {
                        Log.d(TAG, "Product details query successful. Found " +
                                productDetailsList.size() + " products");
                    } else {
                        Log.e(TAG, "Failed to query product details: " + billingResult.b);
                        if (billingCallback != null && context instanceof Activity) {
                            ((Activity) context).runOnUiThread(() ->
                                    billingCallback.onPurchaseError("Failed to get product details: " + billingResult.b));
                        }
                    }
                }
        );
    }

    public void launchBillingFlow(Activity activity, String productId) {
        if(productId.equals("rate_app")) {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            D_2.v(context, new StringBuilder("market://details?id="), marketIntent);
            try {
                context.startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                D_2.v(context, new StringBuilder("https://play.google.com/store/apps/details?id="), marketIntent);
                context.startActivity(marketIntent);
            }
            return;
        }
        // When not connected, a reconnect is started and this call fails right away, so the caller
        // has to retry later.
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
        t_2 productBuilder = new t_2(11, false);
        productBuilder.b = productId;
        productBuilder.c = "inapp";
        m1.k productQuery = productBuilder.a();

        List<m1.k> productList = List.of(productQuery);

        // Query product details
        L_2 queryBuilder = new L_2();
        queryBuilder.e(productList);
        if ((C_2) queryBuilder.h == null) {
            throw new IllegalArgumentException("Product list must be set to a non empty list.");
        }
        com.bumptech.glide.f_2 queryProductDetailsParams = new com.bumptech.glide.f_2(queryBuilder);

        // The purchase continues asynchronously in this callback once details arrive.
        billingClient.d(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    launchPurchaseFlow(activity, productId, billingResult, productDetailsList);
                }
        );
    }

    /**
     * Continues only with code 0 and at least one detail, and uses the first entry only. The offer
     * token is copied when present. If the details carry h and no offer token is set, this throws.
     */
    private void launchPurchaseFlow(Activity activity, String productId,
                                    m1.f_2 billingResult, List<m1.h_2> productDetailsList) {
        if (billingResult.a == 0 && !productDetailsList.isEmpty()) {
            m1.h_2 productDetails = productDetailsList.get(0);

            // Create the product details parameters
            U0.l_2 paramsBuilder = new U0.l_2(11, false);
            paramsBuilder.i = productDetails;
            if (productDetails.a() != null) {
                String offerToken = productDetails.a().a;
                if (offerToken != null) {
                    paramsBuilder.j = offerToken;
                }
            }
            m1.h_2 selectedDetails = (m1.h_2) paramsBuilder.i;
            if (selectedDetails == null) {
                throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
            }
            if (selectedDetails.h != null && (String) paramsBuilder.j == null) {
                throw new NullPointerException("offerToken is required for constructing ProductDetailsParams for subscriptions.");
            }
            List<m1.d_2> productDetailsParamsList = List.of(new m1.d_2(paramsBuilder));

            // Create the billing flow parameters
            ArrayList<m1.d_2> paramsCopy = new ArrayList<>(productDetailsParamsList);
            // The list always holds one element here, so noParams is false.
            boolean noParams = paramsCopy.isEmpty();
            if (noParams) {
                throw new IllegalArgumentException("Details of the products must be provided.");
            }
            paramsCopy.forEach(new u_2());
            m1.e_2 billingFlowParams = new m1.e_2();
            // True only when the first product's JSON has a non-empty "packageName".
            billingFlowParams.a = !noParams && !paramsCopy.get(0).a.b.optString("packageName").isEmpty();
            // Both checks receive null, so hasOldPurchase is false, noExternalTransactionId is
            // true, and the check below never throws.
            boolean hasOldPurchase = !TextUtils.isEmpty(null) || !TextUtils.isEmpty(null);
            boolean noExternalTransactionId = TextUtils.isEmpty(null);
            if (hasOldPurchase && !noExternalTransactionId) {
                throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
            }
            billingFlowParams.b = new N2.g_2();
            billingFlowParams.d = new ArrayList<>();
            billingFlowParams.c = C_2.k(paramsCopy);

            // Launch the billing flow
            activity.runOnUiThread(() -> {
                m1.f_2 launchResult = billingClient.c(activity, billingFlowParams);
                if (launchResult.a != 0) {
                    Log.e(TAG, "Failed to launch billing flow: " + launchResult.b);
                    if (billingCallback != null) {
                        billingCallback.onPurchaseError("Failed to start purchase: " + launchResult.b);
                    }
                }
            });

        } else {
            Log.e(TAG, "Product details not found for: " + productId);
            if (billingCallback != null && context instanceof Activity) {
                ((Activity) context).runOnUiThread(() ->
                        billingCallback.onPurchaseError("Product not found: " + productId));
            }
        }
    }

    /**
     * Code 0 with a null list falls through to the final branch and is reported as an error. Code
     * 1 is treated as a user cancel and still sent to onPurchaseError.
     */
    @Override
    public void onPurchasesUpdated(m1.f_2 billingResult, List<Purchase> purchases) {
        Log.d(TAG, "Purchases updated. Response code: " + billingResult.a);

        if (billingResult.a == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.a == 1) {
            Log.d(TAG, "Purchase cancelled by user");
            if (billingCallback != null && context instanceof Activity) {
                ((Activity) context).runOnUiThread(() ->
                        billingCallback.onPurchaseError("Purchase cancelled"));
            }
        } else {
            Log.e(TAG, "Purchase failed: " + billingResult.b);
            if (billingCallback != null && context instanceof Activity) {
                ((Activity) context).runOnUiThread(() ->
                        billingCallback.onPurchaseError("Error processing purchase: " + billingResult.b));
            }
        }
    }

    /**
     * Product ids are gathered for logging only. The "productIds" array takes precedence over a
     * single "productId".
     */
    private void handlePurchase(Purchase purchase) {
        // Collect the product ids of the purchase for logging
        ArrayList<String> productIds = new ArrayList<>();
        JSONObject purchaseJson = purchase.c;
        if (purchaseJson.has("productIds")) {
            JSONArray idsArray = purchaseJson.optJSONArray("productIds");
            if (idsArray != null) {
                for (int index = 0; index < idsArray.length(); index++) {
                    productIds.add(idsArray.optString(index));
                }
            }
        } else if (purchaseJson.has("productId")) {
            productIds.add(purchaseJson.optString("productId"));
        }
        Log.d(TAG, "Handling purchase: " + productIds);

        // Pending purchases (state 4) are not consumed
        if (purchaseJson.optInt("purchaseState", 1) != 4) {
            // Prefers "token" and falls back to "purchaseToken". optString returns "" rather than
            // null, so the null check never fires and an empty token can be passed on.
            String purchaseToken = purchaseJson.optString("token", purchaseJson.optString("purchaseToken"));
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }

            // Consume the purchase
            Y3.j consumeParams = new Y3.j();
            consumeParams.a = purchaseToken;

            billingClient.a(
                    consumeParams,
                    (billingResult, consumedToken) -> onPurchaseConsumed(billingResult, consumedToken)
            );
        }
    }

    /**
     * Runs once per consumed purchase, so an update carrying several purchases calls
     * onPurchaseComplete several times.
     */
    private void onPurchaseConsumed(m1.f_2 billingResult, String purchaseToken) {
        if (billingResult.a == 0) {
            Log.d(TAG, "Purchase consumed successfully");
            if (billingCallback != null && context instanceof Activity) {
                // Notify UI of successful purchase
                ((Activity) context).runOnUiThread(() ->
                        reportPurchaseComplete());
            }
        } else {
            Log.e(TAG, "Error consuming purchase: " + billingResult.b);
            if (billingCallback != null && context instanceof Activity) {
                // Notify UI of purchase error
                ((Activity) context).runOnUiThread(() ->
                        reportPurchaseProcessingError(billingResult));
            }
        }
    }

    private void reportPurchaseComplete() {
        billingCallback.onPurchaseComplete();
    }

    private void reportPurchaseProcessingError(m1.f_2 billingResult) {
        billingCallback.onPurchaseError("Error processing purchase: " + billingResult.b);
    }

    /**
     * The executor is shut down here, so the instance cannot be reused afterwards.
     */
    public void destroy() {
        Log.d(TAG, "Destroying billing manager");
        if (billingClient != null) {
            billingClient.b();
        }
        executorService.shutdown();
    }

    /**
     * Passing null leaves results logged only.
     */
    public void setBillingCallback(BillingCallback callback) {
        this.billingCallback = callback;
    }
}
