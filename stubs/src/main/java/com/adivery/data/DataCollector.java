// Stand-in for the maker's separate data-collector artifact, so that InstallationManager compiles and runs
// without it: getDataAsTask reads the device fields and the installed packages from the device.
package com.adivery.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCollector {
    private static final String VERSION = "1.0";

    private final Context context;

    public DataCollector(Context context) {
        this.context = context;
    }

    public JSONObject getDataAsTask() {
        try {
            JSONObject device = new JSONObject();
            device.put("api_level", Build.VERSION.SDK_INT);
            device.put("os", "Android");
            device.put("brand", Build.BRAND);
            device.put("model", Build.MODEL);
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            device.put("carrier", telephony != null ? telephony.getNetworkOperatorName() : null);
            device.put("locale", Locale.getDefault().getLanguage());
            device.put("time_zone", TimeZone.getDefault().getID());
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            device.put("screen_width", metrics.widthPixels);
            device.put("screen_height", metrics.heightPixels);
            device.put("screen_dpi", metrics.densityDpi);

            JSONArray packages = new JSONArray();
            for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                packages.put(info.packageName);
            }

            JSONObject data = new JSONObject();
            data.put("device", device);
            data.put("collector_version", VERSION);
            data.put("installedPackages", packages);
            return data;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
