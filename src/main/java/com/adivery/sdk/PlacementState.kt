/*
 * The three states a placement's ad can be in: loaded, shown or closed.
 */
package com.adivery.sdk

enum class PlacementState {
    LOADED, SHOWN, CLOSED
}
