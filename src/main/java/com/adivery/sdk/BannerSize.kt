package com.adivery.sdk

import com.google.android.gms.ads.AdSize

/**
 * Banner sizes in dp; a width of -1 is the full width and a height of -2 is adaptive.
 */
enum class BannerSize(val width: Int, val height: Int) {
    BANNER(320, 50),
    LARGE_BANNER(320, 100),
    MEDIUM_RECTANGLE(300, 250),
    LEADERBOARD(728, 90),
    SMART_BANNER(-1, -2);

    fun toAdSize(): AdSize = if (this == SMART_BANNER) AdSize.SMART_BANNER else AdSize(width, height)
}
