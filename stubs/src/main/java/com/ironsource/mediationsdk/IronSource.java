// Stand-in for the IronSource SDK entry point, so that the IronSource adapter compiles and runs without the
// network's SDK: init succeeds, load reports ready (rewarded: available), show reports opened/shown then closed,
// with the reward for a rewarded video.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoManualListener;

public class IronSource {
    private static InterstitialListener interstitialListener;
    private static RewardedVideoManualListener rewardedVideoListener;
    private static boolean interstitialReady;
    private static boolean rewardedVideoAvailable;

    public static void init(Activity activity, String appKey) {
    }

    public static void init(Activity activity, String appKey, InitializationListener listener) {
        if (listener != null) {
            listener.onInitializationComplete();
        }
    }

    /**
     * The listener is dropped, so no SDK log messages ever reach it.
     */
    public static void setLogListener(LogListener listener) {
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    /**
     * Becomes ready at once with no network request, and the ready callback runs synchronously
     * inside this call.
     */
    public static void loadInterstitial() {
        interstitialReady = true;
        InterstitialListener listener = interstitialListener;
        if (listener != null) {
            listener.onInterstitialAdReady();
        }
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void showInterstitial() {
        InterstitialListener listener = interstitialListener;
        if (!interstitialReady) {
            if (listener != null) {
                listener.onInterstitialAdShowFailed(new IronSourceError("No ad loaded"));
            }
            return;
        }
        interstitialReady = false;
        if (listener != null) {
            listener.onInterstitialAdOpened();
            listener.onInterstitialAdShowSucceeded();
            listener.onInterstitialAdClosed();
        }
    }

    public static void setManualLoadRewardedVideo(RewardedVideoManualListener listener) {
        rewardedVideoListener = listener;
    }

    public static void removeRewardedVideoListener() {
        rewardedVideoListener = null;
    }

    public static void loadRewardedVideo() {
        rewardedVideoAvailable = true;
        RewardedVideoManualListener listener = rewardedVideoListener;
        if (listener != null) {
            listener.onRewardedVideoAvailabilityChanged(true);
            listener.onRewardedVideoAdReady();
        }
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    /**
     * Nothing is displayed: the whole open, play, reward and close sequence runs synchronously
     * before this returns, and a reward is granted every time.
     */
    public static void showRewardedVideo() {
        RewardedVideoManualListener listener = rewardedVideoListener;
        if (!rewardedVideoAvailable) {
            if (listener != null) {
                listener.onRewardedVideoAdShowFailed(new IronSourceError("No ad loaded"));
            }
            return;
        }
        rewardedVideoAvailable = false;
        if (listener != null) {
            listener.onRewardedVideoAvailabilityChanged(false);
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoAdStarted();
            listener.onRewardedVideoAdEnded();
            listener.onRewardedVideoAdRewarded(new Placement());
            listener.onRewardedVideoAdClosed();
        }
    }
}
