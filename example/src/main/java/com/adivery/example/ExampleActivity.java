package com.adivery.example;

import android.app.Activity;
import android.os.Bundle;

import com.adivery.sdk.Adivery;
import com.adivery.sdk.AdListener;
import com.adivery.sdk.plugins.unity.AdiveryUnity;

/**
 * The host's part: configures the SDK through the Unity plug-in, as the Unity host does, and prints every
 * event its listener hears.
 */
public class ExampleActivity extends Activity {
    public static final String APP_ID = "demo-app-id";
    public static final String INTERSTITIAL = "demo-interstitial";
    public static final String REWARDED = "demo-rewarded";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdiveryUnity.setLoggingEnabled(true);
        AdiveryUnity.configure(getApplication(), APP_ID);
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
        AdiveryUnity.prepareInterstitialAd(this, INTERSTITIAL);
        AdiveryUnity.prepareRewardedAd(this, REWARDED);
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
