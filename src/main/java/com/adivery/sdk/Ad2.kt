package com.adivery.sdk

/**
 * Base of the native ads handed to [FullscreenAdListener.onAdLoaded].
 */
abstract class Ad2
