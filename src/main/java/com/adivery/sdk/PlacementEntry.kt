/*
 * Pairs a placement with its network placement, network and loader stream.
 */
package com.adivery.sdk

import android.content.Context

internal class PlacementEntry<S : Any>(
    val placementId: String,
    val networkPlacement: String,
    val network: AdRequest2.AdNetwork,
    val stream: BaseAdLoader2<S, Context>
)
