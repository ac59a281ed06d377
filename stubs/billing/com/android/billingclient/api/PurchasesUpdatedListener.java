// Stand-in for Google Play Billing (see BillingClient and the README): only what BillingClientLifecycle calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
