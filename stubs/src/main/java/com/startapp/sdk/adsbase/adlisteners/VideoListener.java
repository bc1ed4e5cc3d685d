// Stand-in for the StartIO SDK's rewarded video listener: told when the video was watched to the end.
package com.startapp.sdk.adsbase.adlisteners;

public interface VideoListener {
    void onVideoCompleted();
}
