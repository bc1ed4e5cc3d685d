/*
 * Sets up the SDK through the Unity plug-in, the same calls a Unity host makes, and prints the
 * SDK's events. onCreate turns logging on, configures the SDK with APP_ID and asks for the GDPR
 * dialog. It then registers one app-wide listener and preloads the interstitial and rewarded
 * placements, so their loaded events reach that listener. loadBannerAndNative is called later by
 * the host or by ExampleRun. It replaces the screen with a column holding a banner and a native
 * view, loads both, and keeps the views in public fields that ExampleRun polls. All output goes
 * through print with an "[example]" prefix.
 */
package com.adivery.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adivery.sdk.Ad2;
import com.adivery.sdk.Adivery;
import com.adivery.sdk.AdiveryBannerAdView;
import com.adivery.sdk.AdiveryNativeAd;
import com.adivery.sdk.AdiveryNativeView;
import com.adivery.sdk.AdListener;
import com.adivery.sdk.BannerSize;
import com.adivery.sdk.FullscreenAdListener;
import com.adivery.sdk.plugins.unity.AdiveryUnity;
import com.adivery.sdk.plugins.unity.BannerCallback;

/**
 * The host's part: configures the SDK through the Unity plug-in, as the Unity host does, and prints every
 * event its listener hears.
 */
public class ExampleActivity extends Activity {
    /**
     * These ids are public so ExampleRun checks and shows the same placements that onCreate
     * preloads.
     */
    public static final String APP_ID = "demo-app-id";
    public static final String INTERSTITIAL = "demo-interstitial";
    public static final String REWARDED = "demo-rewarded";
    /**
     * Both fields stay null until loadBannerAndNative runs; ExampleRun reads them only after
     * calling it.
     */
    public AdiveryBannerAdView banner;
    public AdiveryNativeView nativeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdiveryUnity.setLoggingEnabled(true);
        AdiveryUnity.configure(getApplication(), APP_ID);
        AdiveryUnity.setUpGDPRDialog(this);
        // Only interstitial, rewarded and log events are overridden here; app-open events fall to
        // AdListener's empty defaults and print nothing.
        Adivery.getInstance().setAdListener(new AdListener() {
            @Override
            public void onInterstitialAdLoaded(String placementId) {
                print("interstitial loaded: " + placementId);
            }

            @Override
            public void onInterstitialAdShown(String placementId) {
                print("interstitial shown: " + placementId);
            }

            @Override
            public void onInterstitialAdClicked(String placementId) {
                print("interstitial clicked: " + placementId);
            }

            @Override
            public void onInterstitialAdClosed(String placementId) {
                print("interstitial closed: " + placementId);
            }

            @Override
            public void onRewardedAdLoaded(String placementId) {
                print("rewarded loaded: " + placementId);
            }

            @Override
            public void onRewardedAdShown(String placementId) {
                print("rewarded shown: " + placementId);
            }

            @Override
            public void onRewardedAdClicked(String placementId) {
                print("rewarded clicked: " + placementId);
            }

            @Override
            public void onRewardedAdClosed(String placementId, boolean rewarded) {
                print("rewarded closed: " + placementId + ", rewarded: " + rewarded);
            }

            @Override
            public void log(String placementId, String message) {
                print("log: " + placementId + ": " + message);
            }
        });
        // Preloading right after the listener is registered lets its loaded events print;
        // ExampleRun later waits on AdiveryUnity.isLoaded for these same ids.
        AdiveryUnity.prepareInterstitialAd(this, INTERSTITIAL);
        AdiveryUnity.prepareRewardedAd(this, REWARDED);
    }

    /** Loads a banner and a native ad into this activity's views (once the SDK is configured). */
    public void loadBannerAndNative() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // setContentView replaces whatever the activity showed before, so the banner sits above
        // the native view in this one column.
        setContentView(column);
        banner = new AdiveryBannerAdView(this);
        banner.setPlacementId("demo-banner");
        banner.setBannerSize(BannerSize.BANNER);
        banner.setBannerAdListener(new BannerCallback() {
            @Override
            public void onAdClicked() {
                print("banner clicked");
            }

            @Override
            public void onAdLoaded() {
                print("banner loaded");
            }

            @Override
            public void onError(String message) {
                print("banner error: " + message);
            }
        });
        column.addView(banner);
        // ExampleRun treats the banner as loaded once this view has exactly one child.
        banner.loadAd();

        nativeView = new AdiveryNativeView(this) {};
        nativeView.setHeadlineView(new TextView(this));
        nativeView.setCallToActionView(new Button(this));
        // The call-to-action button doubles as the wrapper and is the view's only child, so
        // ExampleRun's click on the call-to-action clicks the wrapper too.
        nativeView.setWrapperView(nativeView.getCallToActionView());
        nativeView.addView(nativeView.getWrapperView());
        column.addView(nativeView);
        // The native placement is requested through loadInterstitial. onAdLoaded casts the Ad2 it
        // receives to AdiveryNativeAd, so any other Ad2 subtype would throw ClassCastException
        // there.
        Adivery.getInstance().loadInterstitial(this, "demo-native", new FullscreenAdListener() {
            @Override
            public void onAdLoaded(Ad2 ad) {
                print("native loaded: " + ((AdiveryNativeAd) ad).getHeadline());
                // Setting nativeAd before refresh is what binds the headline; ExampleRun waits for
                // this non-null field and then reads the headline view's text.
                nativeView.nativeAd = ad;
                nativeView.refresh();
            }

            @Override
            public void onAdClicked() {
                print("native clicked");
            }

            @Override
            public void onAdShown() {
                print("native shown");
            }
        }, 1, false);
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
