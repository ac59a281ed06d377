package com.lanmerix.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PlayStore;
import com.dradaza.strategy.europeanwar.middleage.Console;
import com.dradaza.strategy.europeanwar.middleage.EW7Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job through EW7Activity as the game starts it; the engine stand-in's output is what it received. */
@RunWith(RobolectricTestRunner.class)
public class BillingClientLifecycleTest {
    private static final String SETUP_OK = "onBillingSetupFinished: 0 ";
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream engine = new ByteArrayOutputStream();
    private ActivityController<EW7Activity> game;
    private BillingClientLifecycle billing;

    @Before
    public void start() throws Exception {
        // A fresh process: the wrapper is a singleton with a static retry count.
        setStatic("INSTANCE", null);
        setStatic("RECONNECT_TIMES", 0);
        PlayStore.reset(Purchase.PurchaseState.UNSPECIFIED_STATE);
        game = Robolectric.buildActivity(EW7Activity.class).setup();
        billing = BillingClientLifecycle.getInstance(game.get().getApplication());
        System.setOut(new PrintStream(engine, true));
    }

    @After
    public void restoreOut() {
        System.setOut(stdout);
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = BillingClientLifecycle.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** What the engine received since the last call, a line each. */
    private List<String> engineCalls() throws InterruptedException {
        Console.settle();
        List<String> lines = engine.size() == 0 ? new ArrayList<>() : Arrays.asList(engine.toString().split("\n"));
        engine.reset();
        return lines;
    }

    /** Buys item 3 with the store set to take payment; returns what the engine received. */
    private List<String> buyPaid() throws InterruptedException {
        PlayStore.reset(Purchase.PurchaseState.PURCHASED);
        billing.pay(3);
        return engineCalls();
    }

    private long logged(String message) {
        return ShadowLog.getLogsForTag("BillingLifecycle").stream().filter(l -> l.msg.equals(message)).count();
    }

    @Test
    public void startRegistersWrapperWhichConnects() {
        assertEquals(1, logged("ON_CREATE"));
        assertEquals(1, logged(SETUP_OK));
    }

    @Test
    public void destroyingTheActivityEndsTheConnection() {
        game.destroy();
        assertEquals(1, logged("BillingClient can only be used once -- closing connection"));
        billing.queryPurchases();
        assertEquals(1, logged("queryPurchases: BillingClient is not ready"));
    }

    @Test
    public void dropsReconnectAfterDoublingDelaysAtMostFourTimes() {
        billing.destroy();
        billing.onBillingServiceDisconnected();
        reconnectsAfter(1000, 2);
        // Setup OK put the delay back to 1 s; drops with no setup between double it.
        billing.destroy();
        for (int drop = 0; drop < 4; drop++) { // the fourth is past the shared count
            billing.onBillingServiceDisconnected();
        }
        reconnectsAfter(1000, 3);
        reconnectsAfter(1000, 4);
        reconnectsAfter(2000, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertEquals(5, logged(SETUP_OK));
    }

    private void reconnectsAfter(long millis, long setups) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis - 1));
        assertEquals(setups - 1, logged(SETUP_OK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(setups, logged(SETUP_OK));
    }

    @Test
    public void pricesOfKnownProductsReachTheEngineByTheirIds() throws Exception {
        billing.querySkuDetails();
        assertEquals(Arrays.asList("item 1 price US$0.99", "item 2 price US$1.99", "item 3 price US$4.99",
                "item 30 price US$9.99", "item 80 price US$19.99"), engineCalls());
    }

    @Test
    public void payReportsCancelUnpaidAndReceiptWhenPaid() throws Exception {
        billing.pay(3);
        assertEquals(Arrays.asList("item 3 purchase result -1"), engineCalls());
        List<String> calls = buyPaid();
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).matches(
                "item 3 purchase result 0 receipt \\{\"productId\":\"ew7_item3\",.*\\} signature \\S+"));
    }

    @Test
    public void queryPurchasesReportsOwnedAndPostsEachEventOnce() throws Exception {
        List<List<Purchase>> events = new ArrayList<>();
        billing.purchaseUpdateEvent.observe(game.get(), events::add);
        buyPaid();
        billing.queryPurchases();
        assertTrue(engineCalls().get(0).startsWith("item 3 purchase result 0 receipt "));
        assertEquals("ew7_item3", billing.purchases.getValue().get(0).getProducts().get(0));
        assertEquals(2, events.size());
        billing.purchaseUpdateEvent.observe(game.get(), events::add);
        assertEquals(2, events.size());
    }

    @Test
    public void handlePurchaseConsumesTheOwnedPurchase() throws Exception {
        buyPaid();
        billing.handlePurchase(3);
        engineCalls();
        billing.queryPurchases();
        assertEquals(new ArrayList<String>(), engineCalls());
        assertEquals(0, billing.purchases.getValue().size());
    }

    @Test
    public void idsAreOneBasedListPositions() {
        assertEquals("ew7_item1", billing.GetSku(1));
        assertEquals("28", billing.GetSku(28));
        assertEquals("29", billing.GetSku(29));
        assertEquals("ew7_item80", billing.GetSku(80));
        assertEquals("", billing.GetSku(0));
        assertThrows(IndexOutOfBoundsException.class, () -> billing.GetSku(81));
        assertEquals(30, billing.GetId("ew7_item30"));
        assertEquals(29, billing.GetId("29"));
        assertEquals(0, billing.GetId("ew7_item81"));
    }

    @Test
    public void buyingAnOwnedItemFailsThenReportsItOwned() throws Exception {
        buyPaid();
        billing.pay(3);
        List<String> calls = engineCalls();
        assertEquals("item 3 purchase result 1", calls.get(0));
        assertTrue(calls.get(1).startsWith("item 3 purchase result 0 receipt "));
    }

    @Test
    public void flowThatFailsToLaunchReportsFailureForTheGivenId() throws Exception {
        billing.pay(3);
        billing.destroy();
        assertEquals(Arrays.asList("item 3 purchase result 1"), engineCalls());
    }

    @Test
    public void pendingPurchaseIsReportedWithoutReceipt() throws Exception {
        PlayStore.reset(Purchase.PurchaseState.PENDING);
        billing.pay(3);
        assertEquals(Arrays.asList("item 3 purchase result -2"), engineCalls());
    }

    @Test
    public void unknownProductReportsNothing() throws Exception {
        billing.pay(50);
        assertEquals(new ArrayList<String>(), engineCalls());
    }
}
