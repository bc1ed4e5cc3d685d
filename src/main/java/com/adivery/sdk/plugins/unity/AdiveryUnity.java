/*
 * Static entry points that forward each call to the matching static method on Adivery. Every
 * method except isLoaded wraps its Adivery call in a Runnable and hands it to MainThreadRunner.run
 * rather than calling Adivery directly. No state is kept here, and the methods do not require any
 * call order among themselves.
 */
package com.adivery.sdk.plugins.unity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.adivery.sdk.Adivery;
import com.adivery.sdk.MainThreadRunner;

@SuppressWarnings("unused")
public class AdiveryUnity {
    public static void setUpGDPRDialog(final Activity activity) {
        // Arguments are captured as final locals because the work runs inside a Runnable handed to
        // MainThreadRunner.run, not inline.
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                Adivery.setUpGDPRDialog(activity);
            }
        });
    }

    /**
     * This method is not passed through MainThreadRunner. It calls Adivery.isLoaded directly on
     * the calling thread and returns that answer to the caller.
     */
    public static boolean isLoaded(String placementId) {
        return Adivery.isLoaded(placementId);
    }

    public static void prepareRewardedAd(final Context context, final String placementId) {
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                Adivery.prepareRewardedAd(context, placementId);
            }
        });
    }

    public static void setLoggingEnabled(final boolean loggingEnabled) {
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                Adivery.setLoggingEnabled(loggingEnabled);
            }
        });
    }

    public static void setUserId(final String id) {
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                Adivery.setUserId(id);
            }
        });
    }

    /**
     * Only a placement id is passed; unlike the prepare methods, no Context is forwarded.
     */
    public static void showAd(final String placementId) {
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                Adivery.showAd(placementId);
            }
        });
    }

    public static void prepareInterstitialAd(final Context context, final String placementId) {
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                Adivery.prepareInterstitialAd(context, placementId);
            }
        });
    }

    /**
     * Both the Application and the app id are captured and forwarded unchanged to
     * Adivery.configure.
     */
    public static void configure(final Application application, final String appId) {
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                Adivery.configure(application, appId);
            }
        });
    }
}
