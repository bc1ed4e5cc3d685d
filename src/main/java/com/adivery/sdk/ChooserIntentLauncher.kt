/*
 * Opens a configured landing URL through a system chooser and reports whether the chooser was
 * started. The chooser is built from one package-targeted view intent per resolved activity. When
 * intent_packages is non-empty, activities from unlisted packages are dropped and also placed in
 * the exclude extra; when it is empty, every resolving activity is offered. Any exception,
 * including finding no allowed activity, is logged and returned as false instead of propagating.
 */
package com.adivery.sdk

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import org.json.JSONObject
import java.util.ArrayList
import java.util.LinkedList
import java.util.Locale

internal class ChooserIntentLauncher(config: JSONObject) {
    /**
     * getString throws JSONException when landing_url is missing, so construction fails. A missing
     * intent_packages array leaves the allow-list empty, which means every viewer is allowed.
     */
    private val landingUrl = config.getString("landing_url")
    private val intentPackages = LinkedList<String>()

    init {
        val packages = config.optJSONArray("intent_packages")
        if (packages != null) {
            for (i in 0 until packages.length()) {
                val packageName = packages.getString(i)
                // Entries are not lowercased, so only lowercase entries can match the lowercased
                // installed package names checked in launch.
                intentPackages.add(packageName)
            }
        }
    }

    fun launch(context: Context): Boolean {
        try {
            val uri = Uri.parse(landingUrl)

            val filterIntent = Intent(Intent.ACTION_VIEW, uri)
            filterIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val intents = LinkedList<Intent>()
            val excludedComponents = ArrayList<ComponentName>()
            // Each resolved activity yields its own intent, so two activities from one allowed
            // package produce two intents with the same package.
            for (info: ResolveInfo in context.packageManager.queryIntentActivities(filterIntent, 0)) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                val packageName = info.activityInfo.packageName
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // Example: allow-list [a, c] and resolved packages a, b, c give intents [a, c] and
                // excluded [b]. With an empty allow-list, all three become intents.
                if (!intentPackages.isEmpty() && !intentPackages.contains(packageName.lowercase(Locale.getDefault()))) {
                    excludedComponents.add(ComponentName(packageName, info.activityInfo.name))
                } else {
                    intent.setPackage(packageName)
                    intents.add(intent)
                }
            }


            // This exception is caught below, logged, and turned into a false return.
            if (intents.isEmpty()) {
                throw ActivityNotFoundException("Whitelisted packages didn't match installed packages")
            }

            // Create a chooser from the main  intent
            val chooserIntent = Intent.createChooser(intents.removeAt(0), null)
            // createChooser above removed the first allowed intent from the list, so
            // EXTRA_INITIAL_INTENTS adds only the rest. With intents [a, c], a is the target and c
            // is the only extra entry.
            chooserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Add all other intents
            chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                intents.toTypedArray()
            )
            chooserIntent.putExtra(
                Intent.EXTRA_EXCLUDE_COMPONENTS,
                excludedComponents.toTypedArray()
            )
            context.startActivity(chooserIntent)
            // true means startActivity returned without throwing, not that the user picked an app.
            return true
        } catch (e: Exception) {
            Logger.shared.info("Cannot launch intent")
        }
        // This is reached only through the catch.
        return false
    }
}
