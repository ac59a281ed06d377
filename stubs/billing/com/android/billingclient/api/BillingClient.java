/*
 * Stand-in for Google Play Billing's client. The real library talks only to the Play Store app, which
 * no machine here has; this one plays the store itself, with only the members that
 * BillingClientLifecycle calls. It sells the products in catalogue.properties beside it and keeps
 * owned purchases for the life of the process, as the player's account does. It answers unpaid:
 * a billing flow ends with no payment made (USER_CANCELED). Only code among the tests sets payment
 * to the state that a paid flow's purchase gets. Every callback arrives on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private static final Properties CATALOGUE = new Properties();

    static {
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.properties")) {
            CATALOGUE.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Owned purchases by token. */
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    /** The state of a paid flow's purchase; UNSPECIFIED_STATE: no payment is made. */
    static int payment = Purchase.PurchaseState.UNSPECIFIED_STATE;

    private final Handler main = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;
    private boolean ready;

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases(PendingPurchasesParams params) {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    private BillingResult connection() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        BillingResult result = connection();
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            String price = CATALOGUE.getProperty(product.productId);
            if (ready && price != null) {
                found.add(new ProductDetails(product.productId, price));
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(result, new QueryProductDetailsResult(found)));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return connection();
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        BillingResult outcome;
        List<Purchase> bought = null;
        if (owned.values().stream().anyMatch(p -> p.getProducts().contains(productId))) {
            outcome = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
        } else if (payment == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            outcome = new BillingResult(BillingResponseCode.USER_CANCELED, "No payment made");
        } else {
            Purchase purchase = new Purchase(productId, payment);
            owned.put(purchase.getPurchaseToken(), purchase);
            bought = List.of(purchase);
            outcome = connection();
        }
        List<Purchase> purchases = bought;
        main.post(() -> listener.onPurchasesUpdated(outcome, purchases));
        return connection();
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        BillingResult result = connection();
        List<Purchase> list = ready ? new ArrayList<>(owned.values()) : new ArrayList<>();
        main.post(() -> responseListener.onQueryPurchasesResponse(result, list));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = ready ? owned.get(params.purchaseToken) : null;
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        BillingResult result = ownership(purchase);
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = ready ? owned.remove(params.purchaseToken) : null;
        BillingResult result = ownership(purchase);
        main.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    /** What a request on an owned purchase answers: the connection's result, or ITEM_NOT_OWNED. */
    private BillingResult ownership(Purchase purchase) {
        return purchase != null || !ready ? connection()
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
    }
}
