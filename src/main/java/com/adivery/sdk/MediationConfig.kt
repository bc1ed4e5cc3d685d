package com.adivery.sdk

/**
 * What the mediation adapters read from their network's config: the mediation url and each
 * network's local mode.
 */
object MediationConfig {
    object Server {
        @Volatile
        var url: String? = null
    }

    object ChartboostMode {
        @Volatile
        var local = false
    }

    object IronSourceMode {
        @Volatile
        var local = false
    }

    object MintegralMode {
        @Volatile
        var local = false
    }

    object UnityAdsMode {
        @Volatile
        var local = false
    }

    object StartIOMode {
        @Volatile
        var local = false
    }
}
