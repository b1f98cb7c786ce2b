/*
 * Stand-in for the TopOn rewarded-video ad module (Module.TOP_ON, "topon"). No ad network is
 * reached and no ad is played: preload reports success at once, and show reports START, asks
 * AdsManager.verifyAdImpression for the backend's reward (which reaches the game as REWARDED),
 * then reports CLOSED.
 */
package com.privetec.sdk.topon

import android.app.Activity
import android.content.Context
import com.privetec.sdk.combo.interfaces.IAd
import com.privetec.sdk.combo.manager.AdsManager
import com.privetec.sdk.combo.model.PreloadSuccessMessage
import com.privetec.sdk.combo.model.ShowAdSuccessMessage
import com.privetec.sdk.combo.model.ad.AdContext
import com.privetec.sdk.combo.model.ad.AdInfo
import com.privetec.sdk.combo.model.ad.ShowAdStatus
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TopOn : IAd {
    private val tag = "TopOn#"

    override val adPlatform: String = "topon"

    /**
     * No network reports an eCPM or scenario here, so there is no ad context.
     */
    override val context: AdContext? = null

    override fun setup(context: Context, thinkingDataDistinctId: String) {
        LogUtils.i(tag, "setup thinkingDataDistinctId = $thinkingDataDistinctId")
    }

    override fun preloadAd(activity: Activity, adInfo: AdInfo) {
        LogUtils.i(tag, "preloadAd $adInfo")
        Bus.post(PreloadSuccessMessage(adInfo.placementId))
    }

    override fun showAd(activity: Activity, adInfo: AdInfo) {
        LogUtils.i(tag, "showAd $adInfo")
        CoroutineScope(Dispatchers.Main).launch {
            Bus.post(ShowAdSuccessMessage(ShowAdStatus.START))
            Bus.post(ShowAdSuccessMessage(ShowAdStatus.REWARDED))
            AdsManager.verifyAdImpression(adInfo, adPlatform, context)
            Bus.post(ShowAdSuccessMessage(ShowAdStatus.CLOSED))
        }
    }
}
