// Stand-in for the Mintegral SDK's interstitial listener.
package com.mbridge.msdk.newinterstitial.out;

import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

public interface NewInterstitialListener {
    void onLoadCampaignSuccess(MBridgeIds ids);

    void onResourceLoadSuccess(MBridgeIds ids);

    /**
     * The Mintegral stub handler never calls this; its loads always succeed.
     */
    void onResourceLoadFail(MBridgeIds ids, String reason);

    void onAdShow(MBridgeIds ids);

    void onAdClose(MBridgeIds ids, RewardInfo reward);

    void onShowFail(MBridgeIds ids, String reason);

    void onAdClicked(MBridgeIds ids);

    void onVideoComplete(MBridgeIds ids);

    void onAdCloseWithNIReward(MBridgeIds ids, RewardInfo reward);

    void onEndcardShow(MBridgeIds ids);
}
