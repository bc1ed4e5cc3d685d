/*
 * Gathers device, app and display details for the SDK and schedules work on the main thread. Tasks
 * sent to the main thread go through one handler bound to the main looper, and they are wrapped so
 * that a thrown error is logged instead of escaping. The user agent is fetched on the main thread
 * while the caller blocks on a latch. That value and the HTTP agent are kept in file-level fields,
 * so later calls skip the lookup. Most failing platform lookups are caught, logged and turned into
 * null, an empty result or a default.
 */
package com.adivery.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.NumberFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Shared by the posting and removal helpers below, so every delayed or posted task lands on the
 * main looper's queue.
 */
private val mainHandler = Handler(Looper.getMainLooper())

// Random offset within plus or minus a tenth of the given length.
internal fun jitter(length: Long): Double {
    // Integer division truncates the bound first: 1005 gives a range of -100.0 to 100.0. Below 10
    // the range is empty, so there is no offset.
    if (length < 10) return 0.0
    return Random.nextDouble(-(length / 10).toDouble(), (length / 10).toDouble())
}

internal fun dpToPx(dp: Float, context: Context): Float {
    // Ratio of the screen density to the baseline density. For example, 480 dpi over 160 gives 3,
    // so 10 dp becomes 30 px.
    val density = context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
    // Negative inputs pass through unscaled.
    return if (dp < 0) dp else dp * density
}

internal fun getDefaultCacheSize(dir: File): Long {
    val MIN_SIZE = 30L * 1024 * 1024
    return calculateCacheSize(dir, MIN_SIZE)
}

// A fiftieth of the disk size, kept between 30 MB and 100 MB.
internal fun calculateCacheSize(dir: File, minSize: Long): Long {
    // minSize is only the fallback when StatFs rejects the path. The clamp below always applies
    // the fixed 30 MB and 100 MB bounds.
    var size = minSize
    try {
        val statFs = StatFs(dir.absolutePath)
        val totalBytes = statFs.blockCount.toLong() * statFs.blockSize
        size = totalBytes / 50
    } catch (ignored: IllegalArgumentException) {
        Logger.shared.debug("cannot calculate cache size")
    }
    // A 64 GB disk gives about 1.3 GB, which is cut to 100 MB. A 1 GB disk gives about 20 MB,
    // which is raised to 30 MB.
    return Math.max(size.coerceAtMost(100L * 1024 * 1024), 30L * 1024 * 1024)
}

internal fun getDeviceLanguage(): String {
    return Locale.getDefault().language
}

internal fun formatWithLocalDigits(doubleValue: Double, fractionDigits: Int): String {
    // Formatting in the US locale first fixes the grouping and decimal characters, so the swap
    // below knows exactly which characters to replace.
    val usFormatter = NumberFormat.getNumberInstance(Locale.US)
    usFormatter.minimumFractionDigits = fractionDigits
    usFormatter.maximumFractionDigits = fractionDigits
    var formatted: String = usFormatter.format(doubleValue)
    val enDigits = "0123456789,."
    val localDigits = "۰۱۲۳۴۵۶۷۸۹٬٫"
    // Each character in the first string is replaced by the character at the same index in the
    // second. For example, 1234.5 with two digits first formats as 1,234.50, and every digit,
    // comma and dot is then swapped. None of the replacement characters appear in the source set,
    // so a later pass never rewrites an earlier result.
    for (i in enDigits.indices) {
        formatted = formatted.replace(enDigits[i], localDigits[i], false)
    }
    return formatted
}

internal fun getAdMobAppId(context: Context): String? {
    val applicationInfo = getApplicationInfo(context)
    // Null if the application info could not be loaded, the manifest has no meta-data, or the key
    // is absent.
    return applicationInfo?.metaData?.getString("com.google.android.gms.ads.APPLICATION_ID")
}

fun hashUrl(url: String): String {
    val bytes = url.toByteArray(Charsets.UTF_8)
    val md5 = md5(bytes)
    // The digest is read as a signed big-endian number, made non-negative, and written in base 36
    // to give a short key built from letters and digits.
    return BigInteger(md5).abs().toString(36)
}

internal fun openFirstLandingUrl(context: Context, config: String) {
    try {
        // All entries are parsed before anything launches. A malformed array, or any element that
        // is not an object, throws a JSONException that is caught below, and nothing is opened.
        val items = JSONArray(config).let { json ->
            val list = mutableListOf<JSONObject?>()
            for (i in 0 until json.length()) {
                list.add(json.getJSONObject(i))
            }
            list
        }

        for (item in items) {
            if (item != null) {
                val launcher = ChooserIntentLauncher(item)
                // Entries are tried in array order, and the loop stops at the first launcher whose
                // launch reports success.
                if (launcher.launch(context)) {
                    break
                }
            }
        }
    } catch (e: JSONException) {
        Logger.shared.errorWithThrowable("Cannot open landing url with config", e)
    }
}

private fun fetchUserAgent(context: Context, latch: CountDownLatch) {
    try {
        userAgent = WebSettings.getDefaultUserAgent(context)
    } catch (e: Throwable) {
        Logger.shared.infoWithThrowable("Failed to obtain HTTP agent string.", e)
    } finally {
        // Counting down in finally releases the waiting caller in getUserAgent even when the
        // lookup throws.
        latch.countDown()
    }
}

internal fun removeFromMainThread(runnable: Runnable) {
    mainHandler.removeCallbacks(runnable)
}

internal fun postDelayedOnMainThread(runnable: Runnable, delay: Long) {
    // The wrapper logs any throwable instead of letting it reach the main looper.
    mainHandler.postDelayed(runnable.wrapSafely(), delay)
}

private fun View.isTransparent(): Boolean {
    return this.alpha == 0.0f
}

internal fun View.isViewSufficientlyVisible(minVisibleFraction: Float): Boolean {
    return try {
        val visibleRect = Rect()
        val isVisible = getGlobalVisibleRect(visibleRect)
        val isShown = isShown
        val isTransparent = isTransparent()
        if (isVisible && isShown && hasWindowFocus() && !isTransparent) {
            // A zero-sized view cannot be measured, so it counts as not visible.
            val viewArea = (width * height).toFloat()
            if (viewArea == 0f) return false

            // Visible pixels over total pixels. For example, a 100x200 view with a 100x150 visible
            // rectangle gives 0.75, which passes a minimum of 0.5.
            val visibleFraction = visibleRect.width() * visibleRect.height() / viewArea
            if (visibleFraction < minVisibleFraction) {
                Logger.shared.verbose("Ad View is not completely visible (${visibleFraction}), show wasn't tracked")
                return false
            }

            if (parent !is View) return false

            var parentView = parent as View
            // Climbs the parent chain to the window's content view. If the chain reaches a parent
            // that is not a View first, the view is treated as not visible.
            while (parentView.id != android.R.id.content) {
                if (parentView.parent !is View) return false
                parentView = parentView.parent as View
            }

            val contentRect = Rect()
            parentView.getGlobalVisibleRect(contentRect)
            if (!Rect.intersects(visibleRect, contentRect)) {
                Logger.shared.verbose("Ad View is out of current window, show wasn't tracked")
                return false
            }

            true
        } else {
            false
        }
    } catch (e: Exception) {
        Logger.shared.errorWithThrowable("Unexpected visibility tracker error occurred.", e)
        // An unexpected error counts as visible, so tracking still proceeds.
        true
    }
}

private fun md5(byteArray: ByteArray): ByteArray? {
    return try {
        val md5 = MessageDigest.getInstance("MD5")
        md5.update(byteArray)
        md5.digest()
    } catch (ex: NoSuchAlgorithmException) {
        val errorMessage = "MD5 hash is not supported."
        Logger.shared.wtf(errorMessage, ex)
        null
    }
}

internal fun getApplicationInfo(context: Context): ApplicationInfo? {
    return try {
        // GET_META_DATA is required for metaData to be filled in. Without it, getAdMobAppId would
        // always find no entry.
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    } catch (e: PackageManager.NameNotFoundException) {
        Logger.shared.errorWithThrowable("failed to load application info", e)
        null
    }
}

internal fun getTimeZoneId(): String {
    return TimeZone.getDefault().id
}

internal fun launchUrl(context: Context, url: String?) {
    try {
        Logger.shared.info(String.format("Launching url: %s", url))
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // NEW_TASK lets this start an activity from a context that is not an Activity. Any
        // failure, including a URL no app can handle, is logged and swallowed.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    } catch (exception: Exception) {
        Logger.shared.wtf(String.format("Failed to launch url: %s", url), exception)
    }
}

internal fun runOnMainThread(runnable: Runnable) {
    try {
        val safeRunnable = runnable.wrapSafely()
        // On the main thread the task runs at once instead of being queued. getUserAgent relies on
        // this to avoid blocking on its own latch.
        if (Looper.getMainLooper().thread === Thread.currentThread()) {
            safeRunnable.run()
        } else {
            mainHandler.post(safeRunnable)
        }
    } catch (e: Throwable) {
    }
}

internal fun isClassAvailable(classCanonicalPath: String): Boolean {
    return try {
        // The one-argument forName also initializes the class, so its static initializers run on a
        // successful check.
        Class.forName(classCanonicalPath)
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}

internal fun Runnable.wrapSafely(): Runnable {
    return Runnable { runSafely(this) }
}

private fun runSafely(runnable: Runnable) {
    try {
        runnable.run()
    } catch (throwable: Throwable) {
        Logger.shared.errorWithThrowable("Runnable error: ", throwable)
    }
}

internal fun getMarketAppPackages(context: Context): JSONArray {
    // Resolving a view intent for a market details URI lists every installed app that handles
    // market links. A package appears once for each of its matching activities.
    val uri = Uri.parse("market://details?id=com.android.chrome")
    val intent = Intent(Intent.ACTION_VIEW, uri)
    val packages = JSONArray()

    try {
        val packageManager = context.packageManager
        val marketActivities = packageManager.queryIntentActivities(intent, 0)
        for (packageInfo in marketActivities) {
            val packageName = packageInfo.activityInfo.packageName
            if (!TextUtils.isEmpty(packageName)) {
                packages.put(packageName)
            }
        }
    } catch (ignored: Exception) {
    }

    return packages
}

@SuppressLint("MissingPermission")
internal fun getBestLastLocation(context: Context): Location? {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val criteria = Criteria()
    // With empty criteria and enabledOnly set to false, a disabled provider may be chosen. When no
    // provider exists at all, the result is null.
    val bestProvider = locationManager.getBestProvider(criteria, false) ?: return null
    try {
        // When the best provider has no cached fix, the other providers are tried in list order,
        // and the first non-null fix wins.
        var location = locationManager.getLastKnownLocation(bestProvider)
        if (location == null) {
            val allProviders = locationManager.allProviders
            if (allProviders.size > 1) {
                for (providerName in allProviders) {
                    if (providerName != null && providerName != bestProvider) {
                        location = locationManager.getLastKnownLocation(providerName)
                        if (location != null) {
                            return location
                        }
                    }
                }
            }
        }
        return location
    } catch (e: SecurityException) {
        return null
    } catch (e: IllegalArgumentException) {
        return null
    }
}

internal fun getPackageInfo(context: Context): PackageInfo {
    return try {
        context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        // Unlike the other package lookups, this turns a failure into an exception rather than
        // null.
        throw SdkException("Internal error", e)
    }
}

internal fun getNetworkOperatorName(context: Context): String? {
    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val operator = tm.networkOperatorName
    return if (TextUtils.isEmpty(operator)) null else operator
}

internal fun getDisplayDensityDpi(context: Context): Int {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = wm.defaultDisplay
    val metrics = DisplayMetrics()
    display.getMetrics(metrics)
    return metrics.densityDpi
}

internal fun getHasDataCollector(): Boolean {
    return try {
        Class.forName("com.adivery.data.DataCollector")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}

internal fun getHttpAgent(): String? {
    // Both null and empty trigger a read, so a failed or empty lookup is retried on the next call.
    if (TextUtils.isEmpty(cachedHttpAgent)) {
        try {
            cachedHttpAgent = System.getProperty("http.agent", "")
        } catch (e: Throwable) {
            Logger.shared.infoWithThrowable("Failed to obtain default HTTP agent string.", e)
        }
    }
    return cachedHttpAgent
}

internal fun getInstallerPackage(context: Context): String? {
    val packageName = context.packageName
    val packageManager = context.packageManager
    // On Android 11 and later, the install source info is tried first. If it throws, the older
    // installer-name call below runs as well.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        try {
            return packageManager.getInstallSourceInfo(packageName).installingPackageName
        } catch (e: Exception) {
            Logger.shared.info("Could not get package installation source info.")
        }
    }
    try {
        return packageManager.getInstallerPackageName(packageName)
    } catch (e: Exception) {
        Logger.shared.info("Could not get installer package name.")
        return null
    }
}

// Returns an activity screen orientation value matching the current orientation and rotation.
internal fun getScreenOrientation(context: Context): Int {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val rotation = wm.defaultDisplay.rotation
    val orientation = context.resources.configuration.orientation
    return when (orientation) {
        // Rotations of 180 and 270 map to the reverse variant. For example, landscape at
        // ROTATION_270 gives REVERSE_LANDSCAPE.
        Configuration.ORIENTATION_PORTRAIT -> if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        Configuration.ORIENTATION_LANDSCAPE -> if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        else -> {
            Logger.shared.info("Unknown screen orientation. Defaulting to portrait.")
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        }
    }
}

internal fun getScreenSize(context: Context): Point {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val size = Point()
    wm.defaultDisplay.getSize(size)
    return size
}

/**
 * Starts empty so that the first getHttpAgent call reads the system property.
 */
private var cachedHttpAgent: String? = ""
/**
 * Null means no successful fetch yet. An empty result from the fetch is stored as is, but callers
 * then get the HTTP agent instead.
 */
private var userAgent: String? = null

internal fun getUserAgent(context: Context): String? {
    val latch = CountDownLatch(1)
    if (userAgent != null) {
        return userAgent
    }
    // The caller blocks until fetchUserAgent counts down. Off the main thread this waits for the
    // posted task, and on the main thread the task has already run inline.
    runOnMainThread { fetchUserAgent(context, latch) }
    try {
        latch.await()
    } catch (e: InterruptedException) {
        e.printStackTrace()
    }
    // A missing or empty browser user agent falls back to the system HTTP agent.
    return if (TextUtils.isEmpty(userAgent)) getHttpAgent() else userAgent
}
