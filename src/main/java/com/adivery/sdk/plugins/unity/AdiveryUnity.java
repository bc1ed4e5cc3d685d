package com.adivery.sdk.plugins.unity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.adivery.sdk.Adivery;
import com.adivery.sdk.w_2;

/**
 * Static entry points with no caller in this package; the annotation keeps unused warnings off
 * them.
 */
@SuppressWarnings("unused")
public class AdiveryUnity {
    public static void setUpGDPRDialog(final Activity activity) {
        // Arguments are captured as final locals because the work runs inside a Runnable handed to
        // w_2.b, not inline.
        w_2.b(new Runnable() {
            @Override
            public void run() {
                Adivery.a(activity);
            }
        });
    }

    /**
     * This is the only call made inline, because it returns a value and Runnable.run cannot pass
     * one back.
     */
    public static boolean isLoaded(String placementId) {
        return Adivery.a(placementId);
    }

    public static void prepareRewardedAd(final Context context, final String placementId) {
        w_2.b(new Runnable() {
            @Override
            public void run() {
                Adivery.b(context, placementId);
            }
        });
    }

    public static void setLoggingEnabled(final boolean loggingEnabled) {
        w_2.b(new Runnable() {
            @Override
            public void run() {
                Adivery.a(loggingEnabled);
            }
        });
    }

    public static void setUserId(final String id) {
        w_2.b(new Runnable() {
            @Override
            public void run() {
                Adivery.c(id);
            }
        });
    }

    public static void showAd(final String placementId) {
        w_2.b(new Runnable() {
            @Override
            public void run() {
                Adivery.d(placementId);
            }
        });
    }

    public static void prepareInterstitialAd(final Context context, final String placementId) {
        w_2.b(new Runnable() {
            @Override
            public void run() {
                Adivery.a(context, placementId);
            }
        });
    }

    public static void configure(final Application application, final String appId) {
        w_2.b(new Runnable() {
            @Override
            public void run() {
                Adivery.a(application, appId);
            }
        });
    }
}
