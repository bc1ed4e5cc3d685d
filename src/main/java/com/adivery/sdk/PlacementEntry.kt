package com.adivery.sdk

import android.content.Context

/**
 * Links a placement to its network placement, its network and the loader that serves it.
 */
internal class PlacementEntry<S>(
    val placementId: String,
    val networkPlacement: String,
    val network: AdNetwork,
    val stream: BaseAdLoader<S, Context>
)
