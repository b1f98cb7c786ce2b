package com.privetec.sdk.combo.model.ad

/**
 * The kind of ad shown.
 */
enum class AdType {
    REWARDED_VIDEO,
    INTERSTITIAL,
    BANNER,
    SPLASH,
    NATIVE,
    UNKNOWN,
}
