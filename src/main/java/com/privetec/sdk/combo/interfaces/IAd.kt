package com.privetec.sdk.combo.interfaces

import android.app.Activity
import android.content.Context
import com.privetec.sdk.combo.model.ad.AdContext
import com.privetec.sdk.combo.model.ad.AdInfo

/**
 * An ad module. It reports results by posting preload and show-ad messages on the Bus, and asks
 * for the reward through AdsManager.verifyAdImpression.
 */
interface IAd {
    /**
     * The name of the module's ad platform sent to the server.
     */
    val adPlatform: String

    /**
     * Ad network data of the last shown ad, if the platform gives any.
     */
    val context: AdContext?

    fun setup(context: Context, thinkingDataDistinctId: String)

    fun preloadAd(activity: Activity, adInfo: AdInfo)

    fun showAd(activity: Activity, adInfo: AdInfo)
}
