// Stand-in for the Mintegral SDK's ad ids, passed to every listener call.
package com.mbridge.msdk.out;

public class MBridgeIds {
}
