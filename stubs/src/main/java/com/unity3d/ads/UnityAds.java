// Stand-in for the Unity Ads SDK entry point, so that the UnityAds adapter compiles and runs without the network's SDK:
// initialize reports success, load reports loaded, show reports start then completion (the viewer's
// ending, showCompletion: watched to the end unless set to skipped).
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;

public class UnityAds {
    public enum UnityAdsInitializationError {
    }

    public enum UnityAdsLoadError {
    }

    public enum UnityAdsShowError {
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED, SKIPPED
    }

    public static UnityAdsShowCompletionState showCompletion = UnityAdsShowCompletionState.COMPLETED;

    public static void setDebugMode(boolean enabled) {
    }

    public static void initialize(Context context, String gameId, IUnityAdsInitializationListener listener) {
        if (listener != null) {
            listener.onInitializationComplete();
        }
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        if (listener != null) {
            listener.onUnityAdsAdLoaded(placementId);
        }
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        if (listener != null) {
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, showCompletion);
        }
    }
}
