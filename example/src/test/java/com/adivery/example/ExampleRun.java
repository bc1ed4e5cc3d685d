package com.adivery.example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.adivery.sdk.Adivery;
import com.adivery.sdk.NetworkAdapter;
import com.adivery.sdk.plugins.unity.AdiveryUnity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Runs the example host under Robolectric against the stand-in back end and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start(0);
        System.setProperty("adivery.endpoint", backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        for (BackendServer.Request request : backend.received()) {
            ExampleActivity.print("back end received: " + request);
        }
        backend.stop();
    }

    /** Runs the main looper until the condition holds or ten seconds pass. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void run() throws Exception {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        AlertDialog gdpr = ShadowAlertDialog.getLatestAlertDialog();
        ExampleActivity.print("gdpr dialog shown: " + (gdpr != null && gdpr.isShowing()));
        if (gdpr != null) {
            gdpr.findViewById(com.adivery.sdk.R.id.confirm_button).performClick();
            AdiveryUnity.setUpGDPRDialog(activity);
            ExampleActivity.print("gdpr dialog answered; shown again: " + (ShadowAlertDialog.getLatestAlertDialog() != gdpr));
        }

        await(() -> !Adivery.getInstance().getNetworks().isEmpty());
        StringBuilder names = new StringBuilder();
        for (NetworkAdapter network : Adivery.getInstance().getNetworks()) {
            names.append(' ').append(network.getNetworkName());
        }
        ExampleActivity.print("configured networks:" + names);
        assertFalse(Adivery.getInstance().getNetworks().isEmpty());

        activity.loadBannerAndNative();
        controller.windowFocusChanged(true);
        assertTrue(await(() -> activity.banner.getChildCount() == 1 && activity.nativeView.nativeAd != null));
        ExampleActivity.print("native bound: " + activity.nativeView.getHeadlineView().getText());
        activity.nativeView.getCallToActionView().performClick();
        // The impression counts after a second in view; the paused looper's clock is moved on with real time.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(await(() -> backend.received().stream().anyMatch(r -> r.path().endsWith("demo-native/impression"))));
    }
}
