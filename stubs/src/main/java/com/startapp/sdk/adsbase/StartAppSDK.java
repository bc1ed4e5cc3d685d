// Stand-in for the StartIO (Start.io) SDK entry point, so that the StartIO adapter compiles and runs without the
// network's SDK: init succeeds at once.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {
    public static void init(Context context, String appId) {
    }

    public static void enableReturnAds(boolean enabled) {
    }
}
