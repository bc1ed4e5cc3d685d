// Stand-in for the data collector's location receiver, so that Adivery2 can register it for provider changes
// without the collector artifact: it receives the broadcast and does nothing with it.
package com.adivery.data.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
