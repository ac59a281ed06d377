package com.android.billingclient.api;

/** Test-only access to the stand-in store: empties it and sets what a billing flow's payment gives. */
public class PlayStore {
    public static void reset(int payment) {
        BillingClient.owned.clear();
        BillingClient.payment = payment;
    }
}
