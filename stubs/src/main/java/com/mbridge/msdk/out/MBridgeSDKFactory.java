// Stand-in for the Mintegral SDK's factory: hands out one SDK instance.
package com.mbridge.msdk.out;

import com.mbridge.msdk.system.a_2;

public class MBridgeSDKFactory {
    private static final a_2 SDK = new a_2();

    public static a_2 getMBridgeSDK() {
        return SDK;
    }
}
