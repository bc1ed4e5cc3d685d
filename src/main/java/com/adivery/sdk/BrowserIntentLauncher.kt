/*
 * Opens a configured landing URL, limiting the system chooser to an allow-list of packages when
 * one is given. The constructor copies landing_url and the optional intent_packages array. launch
 * resolves every activity that can view the URL and hides the ones outside the allow-list through
 * the chooser's exclude extra. It falls back to launchUrl when the list is empty, when the
 * platform is older than Android N, or when any step throws.
 */
package com.adivery.sdk

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import org.json.JSONObject
import java.util.LinkedList
import java.util.Locale

internal class BrowserIntentLauncher(config: JSONObject) {
    /**
     * getString throws JSONException when landing_url is missing, so construction fails. A missing
     * intent_packages array only leaves the allow-list empty.
     */
    private val landingUrl = config.getString("landing_url")
    private val intentPackages = LinkedList<String>()

    init {
        val packages = config.optJSONArray("intent_packages")
        if (packages != null) {
            for (i in 0 until packages.length()) {
                val packageName = packages.getString(i)
                // Entries are stored as given, but launch compares them with lowercased installed
                // package names, so only entries written in lowercase can match.
                intentPackages.add(packageName)
            }
        }
    }

    fun launch(context: Context) {
        val packages = intentPackages

        // supported api versions
        if (packages.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // launched stays false if anything below throws, and that routes control to the
            // launchUrl fallback after the catch.
            var launched = false
            try {

                val uri = Uri.parse(landingUrl)
                // Create an intent for viewing urls
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                // included is used only to check that at least one allowed viewer is installed;
                // excluded collects every other viewer so the chooser hides it.
                val included = LinkedList<ComponentName>()
                val excluded = LinkedList<ComponentName>()

                // create the chooser intent
                val chooserIntent = Intent.createChooser(intent, null)
                // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity.
                chooserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                for (resolveInfo in context.packageManager.queryIntentActivities(
                    intent,
                    0
                )) {
                    val packageName = resolveInfo.activityInfo.packageName
                    val component = ComponentName(packageName, resolveInfo.activityInfo.name)

                    // Example: with allow-list [com.example.a] and installed viewers com.example.a
                    // and com.example.b, included is [a] and excluded is [b], so the chooser
                    // offers only a.
                    if (packages.contains(packageName.lowercase(Locale.getDefault()))) {
                        included.add(component)
                    } else {
                        excluded.add(component)
                    }
                }

                // Throwing here sends the case where no allowed app is installed down the same
                // catch-and-fallback path as any other failure.
                if (included.isEmpty()) {
                    throw ActivityNotFoundException("Whitelisted packages didn't match installed packages")
                }

                chooserIntent.putExtra(
                    Intent.EXTRA_EXCLUDE_COMPONENTS,
                    excluded.toTypedArray()
                )

                context.startActivity(chooserIntent)
                // This is set only after startActivity returns without throwing.
                launched = true

            } catch (e: Exception) {
            }

            // This covers every exception above, including the ActivityNotFoundException raised
            // when nothing matched.
            if (!launched) launchUrl(context, landingUrl)
        } else {
            launchUrl(context, landingUrl)
        }
    }
}
