// Stand-in for the Google Mobile Ads SDK's reward item, which RewardedAd.show hands to the reward listener.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
