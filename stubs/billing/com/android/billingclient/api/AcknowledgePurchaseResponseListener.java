// Stand-in for Google Play Billing (see BillingClient and the README): only what BillingClientLifecycle calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
