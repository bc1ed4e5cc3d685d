// Stand-in for the Chartboost SDK entry point, so that the Chartboost adapter compiles and runs without the
// network's SDK: start succeeds, caching a rewarded video reports it cached, show reports it displayed, completed
// (the reward) then closed and dismissed.
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.Libraries.CBLogging;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    public enum CBPIDataUseConsent {
        YES_BEHAVIORAL
    }

    private static ChartboostDelegate delegate;
    private static final Set<String> cachedRewardedVideos = new HashSet<>();

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
    }

    public static void startWithAppId(Context context, String appId, String appSignature) {
    }

    public static void setShouldPrefetchVideoContent(boolean prefetch) {
    }

    public static void setAutoCacheAds(boolean autoCache) {
    }

    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    /**
     * Reports the video cached at once, on the caller's thread, with no download, whereas
     * Chartboost fetches the ad over the network first.
     */
    public static void cacheRewardedVideo(String location) {
        synchronized (cachedRewardedVideos) {
            cachedRewardedVideos.add(location);
        }
        ChartboostDelegate current = delegate;
        if (current != null) {
            current.didCacheRewardedVideo(location);
        }
    }

    public static boolean hasRewardedVideo(String location) {
        synchronized (cachedRewardedVideos) {
            return cachedRewardedVideos.contains(location);
        }
    }

    public static void showRewardedVideo(String location) {
        boolean cached;
        synchronized (cachedRewardedVideos) {
            cached = cachedRewardedVideos.remove(location);
        }
        if (!cached) {
            return;
        }
        ChartboostDelegate current = delegate;
        if (current != null) {
            current.didDisplayRewardedVideo(location);
            // The reward is a fixed 1, and no video is shown before these events.
            current.didCompleteRewardedVideo(location, 1);
            current.didCloseRewardedVideo(location);
            current.didDismissRewardedVideo(location);
        }
    }
}
