/*
 * Stand-in for the device and for the engine's calls into Java: starts EW7Activity under Robolectric,
 * then reads typed lines as a player's use of the shop (prices, buy N, owned, consume N, quit).
 * Start: mvn -q test-compile exec:exec
 */
package com.dradaza.strategy.europeanwar.middleage;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanmerix.Billing.BillingClientLifecycle;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class Console {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Console.class).wasSuccessful() ? 0 : 1);
    }

    /** Lets the main looper run its callbacks, then waits until the GL thread has done all queued calls. */
    public static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        EW7Activity.mGLView.queueEvent(done::countDown);
        done.await();
    }

    @Test
    public void play() throws Exception {
        ActivityController<EW7Activity> game = Robolectric.buildActivity(EW7Activity.class).setup();
        BillingClientLifecycle billing = BillingClientLifecycle.getInstance(game.get().getApplication());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("commands: prices, buy N, owned, consume N, quit");
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "prices": billing.querySkuDetails(); break;
                    case "buy": billing.pay(Integer.parseInt(words[1])); break;
                    case "owned": billing.queryPurchases(); break;
                    case "consume": billing.handlePurchase(Integer.parseInt(words[1])); break;
                    default: System.out.println("commands: prices, buy N, owned, consume N, quit");
                }
            } catch (RuntimeException e) {
                System.out.println(e);
            }
            settle();
        }
        game.destroy();
    }
}
