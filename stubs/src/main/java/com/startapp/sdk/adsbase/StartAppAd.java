// Stand-in for the StartIO SDK's full-screen ad: load reports the ad received, show reports it displayed (and the
// video watched to the end, for a rewarded video) then hidden.
package com.startapp.sdk.adsbase;

import android.content.Context;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;

public class StartAppAd extends Ad {
    public enum AdMode {
        FULLPAGE,
        REWARDED_VIDEO
    }

    private AdMode mode;
    private boolean ready;
    private VideoListener videoListener;

    public StartAppAd(Context context) {
    }

    /**
     * The adapter passes no ad preferences.
     */
    public void loadAd(AdMode mode, Object adPreferences, AdEventListener listener) {
        this.mode = mode;
        ready = true;
        errorMessage = null;
        if (listener != null) {
            listener.onReceiveAd(this);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public boolean showAd(AdDisplayListener listener) {
        if (!ready) {
            errorMessage = "No ad loaded";
            if (listener != null) {
                listener.adNotDisplayed(this);
            }
            return false;
        }
        ready = false;
        if (listener != null) {
            listener.adDisplayed(this);
        }
        if (mode == AdMode.REWARDED_VIDEO && videoListener != null) {
            videoListener.onVideoCompleted();
        }
        if (listener != null) {
            listener.adHidden(this);
        }
        return true;
    }
}
