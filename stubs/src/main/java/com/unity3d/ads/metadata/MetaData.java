// Stand-in for the Unity Ads SDK's metadata (e.g. the GDPR consent flag): set and commit are accepted.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MetaData {
    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
    }

    public void commit() {
    }
}
