/*
 * Stand-in for the game's native engine (EW7Activity's native methods), which is not rebuilt: under
 * Robolectric this shadow takes its calls and prints what the engine receives.
 */
package com.dradaza.strategy.europeanwar.middleage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(EW7Activity.class)
public class ShadowEW7Activity extends ShadowActivity {
    @Implementation
    protected static void nativeSetProductPrice(int productId, String price) {
        System.out.println("item " + productId + " price " + price);
    }

    @Implementation
    protected static void nativePurchaseFinished(int result, int productId, String receipt, String signature) {
        System.out.println("item " + productId + " purchase result " + result
                + (receipt.isEmpty() ? "" : " receipt " + receipt + " signature " + signature));
    }
}
