package com.dradaza.strategy.europeanwar.middleage;

import android.opengl.GLSurfaceView;
import android.os.Bundle;

import androidx.core.app.ComponentActivity;

import com.lanmerix.Billing.BillingClientLifecycle;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's launcher activity. The native engine draws through mGLView, and every call into it is
 * queued onto that view's GL thread.
 */
public class EW7Activity extends ComponentActivity {
    private static EW7Activity gameActivity;
    public static GLSurfaceView mGLView;

    static {
        System.loadLibrary("ew7");
    }

    public static native void nativeSetProductPrice(int productId, String price);

    public static native void nativePurchaseFinished(int result, int productId, String receipt, String signature);

    public static EW7Activity GetGameActivity() {
        return gameActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameActivity = this;
        mGLView = new GLSurfaceView(this);
        mGLView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            @Override
            public void onDrawFrame(GL10 gl) {
            }
        });
        setContentView(mGLView);
        // The wrapper takes GetGameActivity() when it is built, so it is registered after the store.
        getLifecycle().addObserver(BillingClientLifecycle.getInstance(getApplication()));
    }

    /** Hands a purchase result to the engine: -1 cancel, 0 success, 1 failure, -2 not purchased. */
    public void GooglePurchaseFinished(int result, int productId, String receipt, String signature) {
        mGLView.queueEvent(() -> nativePurchaseFinished(result, productId, receipt, signature));
    }
}
