/*
 * Holds the SDK's global state and routes public calls for loading, showing and listening to ads
 * to a controller created at the first init. init validates its arguments, skips repeat calls
 * within an hour, and registers the lifecycle dispatcher and location tracking. It then, on a
 * background thread, initializes caches and the advertising id, registers an installation callback
 * and blocks until the installation run completes. When the callback gets the installation, it
 * rebuilds the ordered networks list from adapter classes, keeping only those whose SDK is
 * available and that the installation configures. After each ad that showAd lets through, further
 * shows are throttled for ten seconds.
 */
package com.adivery.sdk

import android.app.Activity
import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.location.LocationManager
import android.os.CountDownTimer
import android.text.TextUtils
import com.adivery.data.location.LocationJobService
import com.adivery.data.location.LocationReceiver
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Central facade for Adivery SDK. Manages ad networks, placements, and event dispatch.
 */

class Adivery2 {

    /**
     * Filled only by addNetwork, in the order configureNetworks adds adapters, and cleared before
     * each rebuild.
     */
    val networks: MutableList<NetworkAdapter> = ArrayList()
    internal val lifecycleCallbacks = ActivityLifecycleDispatcher()
    /**
     * Null until the first init, so every method that forwards to it does nothing before then.
     */
    private var adManager: AdController? = null
    internal var mediaPreloader: MediaPreloader? = null
        private set
    var impressionCapper: ImpressionCapper? = null
        private set
    internal var tracker: ResponseLogStore? = null
    var appId: String? = null
        private set
    var userId: String? = null
    /**
     * Time of the last init that passed the refresh check; starting at 0 makes the first init
     * always proceed.
     */
    private var lastRequestTime = 0L

    /**
     * Last value given to setDebugEnabled.
     */
    private var debugEnabled = false
    lateinit var application: Application

    /**
     * Resolves a [NetworkAdapter] by its raw network name.
     */
    internal fun findNetwork(key: String): NetworkAdapter? =
        networks.firstOrNull { it.networkName == key }

    /**
     * Handles gdpr activity.
     */
    fun handleActivity(activity: Activity) {
        // Build flavor check
        if ("unityPlus" == "plusRelease" || "unityPlus" == "unityPlus") {
            GdprDialog.showGdprDialog(activity)
        }
    }

    @Synchronized
    fun init(
        application: Application?,
        appId: String
    ) {
        // Both checks throw NullPointerException, even for an empty appId, before any state
        // changes.
        if (application == null) {
            throw NullPointerException("application parameter was null")
        }
        if (TextUtils.isEmpty(appId)) {
            throw NullPointerException("appId parameter was null or empty")
        }

        // isRefreshDue also stamps the time when it returns true. Example: init at minute 0 runs,
        // a call at minute 10 returns here even with a different appId, and a call at minute 61
        // runs again.
        if (!isRefreshDue() && this.appId != null) {
            return
        }

        impressionCapper = ImpressionCapper(application)
        // The controller is built once and kept across re-inits, so listeners added through it
        // survive. impressionCapper is replaced on every run.
        if (adManager == null) {
            adManager = AdController(impressionCapper!!, this)
        }

        this.application = application
        // Unregistered first, so a repeat setup leaves the dispatcher registered once.
        this.application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        this.application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        this.appId = appId
        mediaPreloader = MediaPreloader()

        // Placed after application is assigned, because scheduleLocationJob reads it. The job is
        // preferred, and the receiver is registered only when the job service class is absent.
        if (isClassAvailable("com.adivery.data.location.LocationJobService")) {
            scheduleLocationJob()
        } else if (isClassAvailable("com.adivery.data.location.LocationReceiver")) {
            application.registerReceiver(LocationReceiver(), IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        }

        CookieHelper.init(application)

        // Runs initialization asynchronously
        CompletableFuture.runAsync({
            initializeSdks(application)
        }).thenRun({
            configureNetworks(application, appId, this)
        }).exceptionally { e -> logInitFailure(e) }
    }

    /**
     * Preloads a placement to ensure it is ready for display.
     */
    fun prefetchAd(context: Context, placementId: String) {
        adManager?.loadInterstitial(context, placementId)
    }

    /**
     * Loads a full-screen ad for a placement using automatic ad type detection.
     */
    fun loadInterstitial(
        context: Context,
        placementId: String,
        callback: FullscreenAdListener,
        count: Int,
        isAutoReload: Boolean
    ) {
        // Routes to the controller's loadNative, with the listener wrapped in
        // MainThreadAdCallback2 and null for the fourth argument.
        adManager?.loadNative(
            context,
            placementId,
            MainThreadAdCallback2(callback),
            null,
            count,
            isAutoReload
        )
    }

    /**
     * Loads a banner ad for a placement.
     */
    internal fun loadBanner(
        context: Context,
        placementId: String,
        bannerSize: BannerSize,
        callback: AdListenerAdapter,
        isAutoReload: Boolean
    ) {
        adManager?.loadBanner(context, placementId, bannerSize, MainThreadAdCallback(callback), isAutoReload)
    }

    /**
     * Registers the ad listener.
     */
    fun setAdListener(listener: AdListener) {
        adManager?.addListener(listener)
    }

    /**
     * Removes the ad listener.
     */
    fun removeAdListener(listener: AdListener) {
        adManager?.removeListener(listener)
    }

    /**
     * Sets the placement listener.
     */
    fun setPlacementListener(placementId: String, listener: AdListener) {
        adManager?.setListener(placementId, listener)
    }

    /**
     * Instantiates a network adapter and configures it from the installation.
     */
    private fun addNetwork(installation: InstallationManager.Installation, clazz: Class<*>) {
        val adapter: NetworkAdapter = try {
            // Needs a no-argument constructor; any failure is logged and the adapter is skipped.
            clazz.newInstance() as NetworkAdapter
        } catch (e: Exception) {
            Logger.shared.wtf(String.format("Adapter instantiation failed for %s", clazz.name), e)
            return
        }
        if (!adapter.isSdkAvailable()) {
            return
        }
        val networkInfo = installation.networks
            .firstOrNull { it != null && adapter.networkName == it.networkId }
        if (networkInfo == null) {
            return
        }
        adapter.initialize(this, networkInfo.json, installation.gdprRequired)
        // Applied here so adapters added after setDebugEnabled follow the current flag.
        adapter.setLoggingEnabled(debugEnabled)
        networks.add(adapter)
        Logger.shared.info(String.format("Configured network %s", adapter.networkName))
    }

    /**
     * Enables debug mode.
     */
    internal fun setDebugEnabled(debugEnabled: Boolean) {
        this.debugEnabled = debugEnabled
        Logger.shared.enabled = debugEnabled
        // Only adapters already in networks are updated here; later ones read debugEnabled in
        // addNetwork.
        networks.forEach { it.setLoggingEnabled(this.debugEnabled) }
    }

    /**
     * Preloads a rewarded placement.
     */
    fun prefetchRewardedAd(context: Context, placementId: String) {
        adManager?.loadRewarded(context, placementId)
    }

    /**
     * Reports whether ad is ready.
     */
    fun isAdReady(placementId: String): Boolean {
        // False before init, when there is no controller.
        return adManager?.isReady(placementId) ?: false
    }

    /**
     * Removes the listener of a placement.
     */
    internal fun removePlacementListener(placementId: String) {
        adManager?.removePlacementListener(placementId)
    }

    /**
     * Shows a placement unless showing is currently throttled.
     */
    internal fun showAd(placementId: String) {
        // Example: after a show at second 0, calls until the timer finishes near second 10 are
        // dropped without any callback.
        if (!AdSdkSettings.isThrottled()) {
            startThrottleTimer()
            adManager?.show(placementId)
        }
    }

    /**
     * Schedules location job.
     */
    private fun scheduleLocationJob() {
        val cn = ComponentName(application, LocationJobService::class.java)
        // Job id 1001 runs every 30 minutes on any network; cancelling that id first leaves a
        // single scheduled job after a repeat init.
        val info = JobInfo.Builder(1001, cn)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(TimeUnit.MINUTES.toMillis(30))
            .build()

        val scheduler = application.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        scheduler.cancel(1001)
        scheduler.schedule(info)
    }

    /**
     * Counts down 10 seconds with unused one-second ticks, then clears the throttle flag.
     */
    private class ThrottleTimer : CountDownTimer(10000, 1000) {
        override fun onTick(millisUntilFinished: Long) {}

        override fun onFinish() {
            AdSdkSettings.setThrottled(false)
        }
    }

    /**
     * Starts throttle timer.
     */
    private fun startThrottleTimer() {
        AdSdkSettings.setThrottled(true)
        ThrottleTimer().start()
    }

    /**
     * Checks whether refresh due.
     */
    private fun isRefreshDue(): Boolean {
        val now = System.currentTimeMillis()
        // Strictly more than one hour must pass; exactly one hour is not due.
        if (now - lastRequestTime > TimeUnit.HOURS.toMillis(1)) {
            lastRequestTime = now
            return true
        }
        return false
    }

    companion object {
        private fun logInitFailure(e: Throwable): Void? {
            // Returns null to satisfy exceptionally, which needs a value for the resulting future.
            Logger.shared.errorWithThrowable(String.format("SDK initialization failed: %s", e.message), e)
            return null
        }

        private fun initializeSdks(application: Application) {
            VideoCache.init(application)
            AdvertisingId.initialize(application)
        }

        private fun configureNetworks(application: Application, appId: String, adivery: Adivery2) {
            // Set before installSdk below starts the installation run.
            InstallationManager.Companion.setCallback(object : InstallationManager.InstallationCallback {

                override fun onInstallationReady(installation: InstallationManager.Installation?) {
                    // A null installation throws here; this step can only turn debug mode on,
                    // never off.
                    if (installation!!.debugMode) {
                        adivery.setDebugEnabled(true)
                    }

                    val config = installation.networks
                        .firstOrNull { network -> "ADIVERY" == network?.networkId }

                    // optBoolean gives false when the key is missing, so request tracking stays
                    // off unless the ADIVERY entry enables it.
                    if (config != null && config.json != null && config.json.optBoolean("request_tracking_enabled")) {
                        val tracker = ResponseLogStore(application)
                        tracker.uploadLogs()
                        adivery.tracker = tracker
                    }

                    // Call order sets the order of the networks list. A repeat setup replaces the
                    // networks of the one before.
                    adivery.networks.clear()
                    adivery.addNetwork(installation, AdiveryAdProvider::class.java)
                    // Build flavor check
                    if ("unityPlus" == "plusRelease" || "unityPlus" == "unityPlus") {
                        adivery.addNetwork(installation, AdmobAdapter::class.java)
                    }
                    adivery.addNetwork(installation, MintegralAdapter::class.java)
                    adivery.addNetwork(installation, UnityAdsAdapter::class.java)
                    adivery.addNetwork(installation, ChartboostNetwork::class.java)
                    adivery.addNetwork(installation, IronSourceNetwork::class.java)
                    adivery.addNetwork(installation, StartIoAdapter::class.java)
                }

            })

            // join blocks this pool thread until installation finishes and rethrows a failure
            // wrapped in CompletionException, which then reaches logInitFailure.
            AdRequestManager.installSdk(application, appId, adivery).join()
        }
    }
}
