// Stand-in for Google Play Billing (see BillingClient and the README): only what BillingClientLifecycle calls.
package com.android.billingclient.api;

/** Only in-app products exist here, so the type is not kept. */
public class QueryPurchasesParams {
    public static QueryPurchasesParams newBuilder() {
        return new QueryPurchasesParams();
    }

    public QueryPurchasesParams setProductType(String productType) {
        return this;
    }

    public QueryPurchasesParams build() {
        return this;
    }
}
