/*
 * Keeps interstitial and rewarded loaders per placement and sends their events to two groups: a
 * set of app listeners and at most one listener per placement, each wrapped in a CappedAdListener
 * tied back to this controller. Loading an interstitial or rewarded placement builds a loader and
 * wraps a listener in a capping callback that shares the ImpressionCapper. It then stores the
 * loader in the ads map, where isReady and show look it up by placement id. Native and banner
 * loads start here, but their loaders are not kept in the map, so isReady and show never see them.
 */
package com.adivery.sdk

import android.content.Context
import android.view.View

/**
 * The unchecked-cast suppression covers the two casts that store the concrete interstitial and
 * rewarded loaders in the ads map under one common generic type.
 */
@Suppress("UNCHECKED_CAST")
internal class AdController(
    private val impressionCapManager: ImpressionCapper,
    private val adivery: Adivery2
) {

    /**
     * Holds one loader per placement id; requestInterstitial and requestRewarded add entries, and
     * nothing in this class removes them.
     */
    private val ads = HashMap<String, AdLoaderBase<AdNotifier, Any>>()
    /**
     * Listeners added through addListener; every event goes to all of them and also to the
     * per-placement map.
     */
    private val listenerSet = HashSet<CappedAdListener>()
    private val listenersByPlacement = HashMap<String, CappedAdListener>()

    private fun requestInterstitial(context: Context, placementId: String) {
        val interstitialAdLoader = InterstitialAdapter(adivery)
        interstitialAdLoader.loadAdInOrder(
            context, placementId, "INTERSTITIAL",
            CappedAdCallback(placementId, impressionCapManager, object : InterstitialAdListener() {
                // Each override sends the same event first to the shared listener set, then to the
                // placement-keyed listeners, passing placementId along.
                override fun onAdClosed() {
                    AdEventDispatcher.notifyInterstitialClosed(listenerSet, placementId)
                    AdEventDispatcher.notifyInterstitialClosed(
                        listenersByPlacement,
                        placementId
                    )
                }

                override fun onAdClicked() {
                    AdEventDispatcher.notifyInterstitialClicked(listenerSet, placementId)
                    AdEventDispatcher.notifyInterstitialClicked(
                        listenersByPlacement,
                        placementId
                    )
                }

                // Load and show failures both go through logPlacementEvent with the failure
                // reason; there is no separate failure notifier.
                override fun onAdLoadFailed(reason: String) {
                    AdEventDispatcher.logPlacementEvent(
                        listenerSet,
                        placementId,
                        reason
                    )
                    AdEventDispatcher.logPlacementEvent(
                        listenersByPlacement,
                        placementId,
                        reason
                    )
                }

                override fun onAdLoaded(loadedAd: LoadedAd) {
                    // The base implementation runs before listeners are told the ad is loaded.
                    super.onAdLoaded(loadedAd)
                    AdEventDispatcher.notifyInterstitialLoaded(listenerSet, placementId)
                    AdEventDispatcher.notifyInterstitialLoaded(
                        listenersByPlacement,
                        placementId
                    )
                }

                override fun onAdShowFailed(reason: String) {
                    AdEventDispatcher.logPlacementEvent(
                        listenerSet,
                        placementId,
                        reason
                    )
                    AdEventDispatcher.logPlacementEvent(
                        listenersByPlacement,
                        placementId,
                        reason
                    )
                }

                override fun onAdShown() {
                    AdEventDispatcher.notifyInterstitialShown(listenerSet, placementId)
                    AdEventDispatcher.notifyInterstitialShown(
                        listenersByPlacement,
                        placementId
                    )
                }
            })
        )

        // The loader is stored right after loadAdInOrder returns, whatever the load's outcome, so
        // isReady and show depend on the loader's isAvailable and not on whether the entry exists.
        ads[placementId] =
                interstitialAdLoader as AdLoaderBase<AdNotifier, Any>
    }

    fun loadNative(
        context: Context,
        placementId: String,
        callback: FullscreenAdListener,
        container: View?,
        count: Int,
        isAutoReload: Boolean
    ) {
        val nativeAdLoader =
            NativeAdLoader(
                adivery,
                count,
                isAutoReload
            )

        // Only an AdiveryNativeView container gets the loader attached; any other view, or null,
        // is ignored and the load still goes ahead.
        if (container is AdiveryNativeView) {
            container.adLoader = nativeAdLoader
        }

        // count and isAutoReload reach both the loader's constructor and loadAdInOrder.
        nativeAdLoader.loadAdInOrder(context, placementId, "NATIVE", callback, count, isAutoReload)
    }

    fun loadBanner(
        context: Context,
        placementId: String,
        bannerSize: BannerSize,
        callback: AdListenerAdapter,
        isAutoReload: Boolean
    ) {
        // The single isAutoReload flag becomes the banner loader's preferCache and also asks
        // loadAdInOrder to retry on partial faults; the loader itself is not kept.
        BannerAdLoader(
            adivery,
            bannerSize,
            isAutoReload
        ).loadAdInOrder(
            context,
            placementId,
            "BANNER",
            callback,
            retryOnPartialFault = isAutoReload
        )
    }

    // 1 listener per placement
    fun setListener(placementId: String, listener: AdListener) {
        // The put on the next line already replaces any earlier listener for this id, so
        // afterwards exactly one listener is held for the placement.
        listenersByPlacement.remove(placementId)

        listenersByPlacement[placementId] = CappedAdListener(listener, this)
    }

    // multiple listeners
    fun addListener(listener: AdListener): Boolean {
        // Returns the HashSet add result, which is false only if the set already holds an equal
        // wrapper.
        return listenerSet.add(CappedAdListener(listener, this))
    }

    fun isReady(placementId: String): Boolean {
        // False when no interstitial or rewarded loader is stored for the id, which includes every
        // native or banner placement.
        return ads[placementId]?.isAvailable() ?: false
    }

    private fun requestRewarded(context: Context, placementId: String) {
        val rewardedAdLoader = RewardedAdLoader(adivery)
        rewardedAdLoader.loadAdInOrder(
            context, placementId, "REWARDED",
            PlacementAd(placementId,
                impressionCapManager, object : RewardedCallbackBase() {
                // The reward outcome is reported through the closed notifier, with rewarded
                // telling listeners whether the reward was earned.
                override fun onRewardEarned(rewarded: Boolean) {
                    AdEventDispatcher.notifyRewardedClosed(
                        listenerSet,
                        placementId,
                        rewarded
                    )
                    AdEventDispatcher.notifyRewardedClosed(
                        listenersByPlacement,
                        placementId,
                        rewarded
                    )
                }

                override fun onAdClicked() {
                    AdEventDispatcher.notifyRewardedClicked(listenerSet, placementId)
                    AdEventDispatcher.notifyRewardedClicked(
                        listenersByPlacement,
                        placementId
                    )
                }

                override fun onAdLoadFailed(reason: String) {
                    AdEventDispatcher.logPlacementEvent(
                        listenerSet,
                        placementId,
                        reason
                    )
                    AdEventDispatcher.logPlacementEvent(
                        listenersByPlacement,
                        placementId,
                        reason
                    )
                }

                override fun onAdLoaded(loadedAd: LoadedAd) {
                    super.onAdLoaded(loadedAd)
                    AdEventDispatcher.notifyRewardedLoaded(listenerSet, placementId)
                    AdEventDispatcher.notifyRewardedLoaded(
                        listenersByPlacement,
                        placementId
                    )
                }

                override fun onAdShowFailed(reason: String) {
                    AdEventDispatcher.logPlacementEvent(
                        listenerSet,
                        placementId,
                        reason
                    )
                    AdEventDispatcher.logPlacementEvent(
                        listenersByPlacement,
                        placementId,
                        reason
                    )
                }

                override fun onAdShown() {
                    AdEventDispatcher.notifyRewardedShown(listenerSet, placementId)
                    AdEventDispatcher.notifyRewardedShown(
                        listenersByPlacement,
                        placementId
                    )
                }
            })
        )

        ads[placementId] =
                rewardedAdLoader as AdLoaderBase<AdNotifier, Any>
    }

    /**
     * Clears only the per-placement listener; listeners added with addListener still receive this
     * placement's events.
     */
    fun removePlacementListener(placementId: String) {
        listenersByPlacement.remove(placementId)
    }

    fun removeListener(listener: AdListener): Boolean {
        // Matches on the wrapped listener because the set holds CappedAdListener wrappers, not the
        // listeners passed in; only the first match is removed.
        val find = listenerSet.find {
            return@find it.wrappedListener == listener
        }
        // If nothing matched, find is null, and remove(null) returns false because the set never
        // holds null.
        return listenerSet.remove(find)
    }

    fun loadInterstitial(context: Context, placementId: String) {
        // Requests only when no loader is stored; entries are never removed here, so later calls
        // for the same placement do nothing.
        ads[placementId] ?: requestInterstitial(context, placementId)
    }

    fun show(placementId: String) {
        // Does nothing when the placement has no loader or its ad is not available.
        ads[placementId]?.apply {
            if (isAvailable()) {
                Logger.shared.info("consumable Ad found")
                showAd()
            }
        }
    }

    fun loadRewarded(context: Context, placementId: String) {
        // Same rule as loadInterstitial: an existing entry of either kind blocks a new request, so
        // an id already used for an interstitial is never requested as rewarded.
        ads[placementId] ?: requestRewarded(context, placementId)
    }
}
