/*
 * Coordinates rewarded ads between the app-facing calls, the backend client and the ad module that
 * comes first in the module map. preloadAd and showAd reuse a cached AdInfo for a placement id if
 * it has not expired. Otherwise they ask ComboClient for a rewarded ad on the main dispatcher,
 * cache it and pass it to the module. A cached ad is shown by first requesting an impression id;
 * if that fails because the ticket is invalid, a fresh ticket is fetched, merged into the cache,
 * and the impression request is retried once. Ad results come back as bus events, which are
 * relayed to Callback, and failures of some types are also sent to error tracking. loadModules
 * must run before any other call, because adMap is lateinit.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity
import android.content.Context

import com.privetec.sdk.R
import com.privetec.sdk.combo.Callback
import com.privetec.sdk.combo.interfaces.IAd
import com.privetec.sdk.combo.model.ClickAdEvent
import com.privetec.sdk.combo.model.Module
import com.privetec.sdk.combo.model.PreloadAdFailMessage
import com.privetec.sdk.combo.model.PreloadSuccessMessage
import com.privetec.sdk.combo.model.ShowAdCompletionEvent
import com.privetec.sdk.combo.model.ShowAdFailMessage
import com.privetec.sdk.combo.model.ShowAdSuccessMessage
import com.privetec.sdk.combo.model.UserEvent
import com.privetec.sdk.combo.model.ad.AdContext
import com.privetec.sdk.combo.model.ad.AdInfo
import com.privetec.sdk.combo.model.ad.AdType
import com.privetec.sdk.combo.model.ad.ShowAdStatus
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.convert
import com.privetec.sdk.combo.model.error.cause.FeatureNotAvailable
import com.privetec.sdk.combo.model.error.cause.InvalidArgumentsError
import com.privetec.sdk.combo.model.error.cause.ServerError
import com.privetec.sdk.combo.model.error.cause.operation.AdError
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.getStringById

import java.util.EnumMap
import java.util.LinkedHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

object AdsManager {
    private const val tag = "AdsManager"
    /**
     * Set only by loadModules; reading it earlier throws UninitializedPropertyAccessException, so
     * every public entry point depends on loadModules having run first.
     */
    private lateinit var adMap: EnumMap<Module, IAd>
    /**
     * Maps a placement id to the latest AdInfo for it. updateAd and updateAdImpressionId change
     * the existing cached object in place rather than storing a new one when an entry exists.
     */
    internal val cacheAdMap = LinkedHashMap<String, AdInfo>()

    internal fun loadModules(adMap: EnumMap<Module, IAd>) {
        this.adMap = adMap
        Bus.register(this)
    }

    /**
     * Passes the context and distinct id to every registered module, not only the one getCurrentAd
     * returns.
     */
    fun setup(context: Context, thinkingDataDistinctId: String) {
        adMap.forEach { entry ->
            entry.value.setup(context, thinkingDataDistinctId)
        }
    }

    /**
     * Results arrive asynchronously: failures before or during the backend request go to
     * Callback.onPreloadFail here, while the outcome of the module's own load arrives later as a
     * bus event.
     */
    fun preloadAd(activity: Activity, placementId: String, scenarioId: String) {
        LogUtils.d({ "preloadAd" }, { "placementId: $placementId scenarioId: $scenarioId" })
        // An empty map means no ad module was supplied, so the feature is reported unavailable
        // instead of calling into a missing module.
        if (adMap.isEmpty()) {
            LogUtils.e(tag, "preloadAd adMap is empty")
            Callback.onPreloadFail(InternalError(FeatureNotAvailable()))
            return
        }
        // A non-expired cache hit skips the backend request and preloads straight from the stored
        // AdInfo.
        getAdInfoFromCache(placementId)?.let { adInfo ->
            LogUtils.d({ "preloadAd" }, { "Preload from cache: $adInfo" })
            getCurrentAd()?.preloadAd(activity, adInfo)
            return
        }

        val adPlatform = getCurrentAd()?.adPlatform ?: ""

        CoroutineScope(Dispatchers.Main).launch {
            try {
                // A missing logged-in user throws InternalError inside the try, so it is reported
                // through onPreloadFail in the same way as a request failure.
                val ad = ComboClient.requestRewardedAd(
                    placementId = placementId,
                    adPlatform = adPlatform,
                    identityToken = IdPManager.user?.identityToken ?: throw InternalError(getStringById(R.string.combo_login_required_error)),
                    showInstantly = false
                )
                LogUtils.d({ "preloadAd" }, { "Preload from Network: $ad" })
                ad.scenarioId = scenarioId
                // Caching before preloading lets a later showAd for the same placement use
                // getAdImpression instead of a new rewarded-ad request.
                cacheAdMap[placementId] = ad
                getCurrentAd()?.preloadAd(activity, ad)
            } catch (e: InternalError) {
                LogUtils.d({ "preloadAd" }, { "requestRewardedAd error: $e" })
                ErrorTrackingManager.captureException(e)
                Callback.onPreloadFail(e)
            }
        }
    }

    /**
     * Follows the same flow as preloadAd, with two differences: a cache hit goes through an
     * impression request first, and a fetched ad is requested with showInstantly = true and handed
     * straight to the module's showAd.
     */
    fun showAd(activity: Activity, placementId: String, scenarioId: String) {
        LogUtils.d({ "showAd" }, { "placementId: $placementId scenarioId: $scenarioId" })
        if (adMap.isEmpty()) {
            LogUtils.e(tag, "showAd adMap is empty")
            Callback.onShowAdFail(InternalError(FeatureNotAvailable()))
            return
        }
        getAdInfoFromCache(placementId)?.let { adInfo ->
            LogUtils.d({ "showAd" }, { "Show ad from cache: $adInfo" })
            getAdImpression(activity, adInfo, scenarioId = scenarioId)
            return
        }

        val adPlatform = getCurrentAd()?.adPlatform ?: ""
        LogUtils.d({ "showAd" }, { "Request reward for load, auto call show" })
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val ad = ComboClient.requestRewardedAd(
                    placementId = placementId,
                    adPlatform = adPlatform,
                    identityToken = IdPManager.user?.identityToken ?: throw InternalError(getStringById(R.string.combo_login_required_error)),
                    showInstantly = true
                )
                LogUtils.d({ "showAd" }, { "Show ad from network: $ad" })
                ad.scenarioId = scenarioId
                cacheAdMap[placementId] = ad
                // The freshly fetched ad goes to the module without the impression request used on
                // the cache path.
                getCurrentAd()?.showAd(activity, ad)
            } catch (e: InternalError) {
                LogUtils.d({ "showAd" }, { "requestRewardedAd error: $e" })
                ErrorTrackingManager.captureException(e)
                Callback.onShowAdFail(e)
            }
        }
    }

    /**
     * isRetry is false on the first attempt and true on the single retry after a ticket refresh,
     * which limits the chain to two impression requests. Example: the first call fails with
     * ad_ticket_invalid and updateAdInfo succeeds. The second call, with isRetry true, fails
     * again, so onShowAdFail fires and no third request is made.
     */
    internal fun getAdImpression(activity: Activity, adInfo: AdInfo, isRetry: Boolean = false, scenarioId: String = "") {
        LogUtils.d({ "getAdImpression" }, { "all platform call, get adImpression to show ad" })
        val adPlatform = getCurrentAd()?.adPlatform ?: ""
        // An empty ticket cannot be exchanged for an impression, so the show fails at once without
        // any network call.
        if (adInfo.adTicket.isEmpty()) {
            val e = Errors.create(InvalidArgumentsError("AdInfo.adTicket"))
            Callback.onShowAdFail(e)
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val response = ComboClient.requestAdImpression(
                    adTicket = adInfo.adTicket,
                    adPlatform = adPlatform,
                    placementId = adInfo.placementId,
                    externalPlacementId = adInfo.externalPlacementId,
                    context = getCurrentAd()?.context
                )
                LogUtils.d({ "getAdImpression" }, { "requestAdImpression response: $response" })
                // Stores the returned impression id on the cached entry for this placement and
                // shows the object it returns.
                val ad = updateAdImpressionId(adInfo, response)
                getCurrentAd()?.showAd(activity, ad)
            } catch (e: InternalError) {
                LogUtils.d({ "getAdImpression" }, { "requestAdImpression fail, error = $e" })
                // A failure on the retry ends the chain without another refresh.
                if (isRetry) {
                    LogUtils.d({ "getAdImpression" }, { "getAdImpression isRetry = $isRetry" })
                    Callback.onShowAdFail(e)
                    return@launch
                }
                // Only an invalid-ticket server error is worth refreshing; any other failure is
                // final.
                if (!isAdTicketInvalid(e)) {
                    LogUtils.d({ "getAdImpression" }, { "requestAdImpression jump updateAdInfo callback onFial error = $e" })
                    Callback.onShowAdFail(e)
                    return@launch
                }
                // On a successful refresh, the merged AdInfo goes back through getAdImpression
                // with isRetry = true.
                updateAdInfo(adInfo, object : UpdateAdInfoListener {
                    override fun onSuccess(adInfo: AdInfo) {
                        LogUtils.d({ "isAdTicketInvalid" }, { "updateAdInfo onSuccess  ${adInfo.adTicket}" })
                        getAdImpression(activity, adInfo, true, scenarioId)
                    }

                    override fun onFail(error: InternalError) {
                        LogUtils.d({ "isAdTicketInvalid" }, { "updateAdInfo onFail: $error" })
                        ErrorTrackingManager.captureException(error)
                        Callback.onShowAdFail(error)
                    }
                })
            }
        }
    }

    /**
     * Returns false when the error does not wrap a ServerError, because convert then yields null
     * and the comparison is false.
     */
    internal fun isAdTicketInvalid(error: InternalError): Boolean {
        val serverError = convert(error, ServerError::class.java)
        return serverError?.error == "ad_ticket_invalid"
    }

    /**
     * Requests a new rewarded ad for the same placement without showing it. updateAd merges its
     * ticket, external placement id and expiry into the cache, and the merged object goes to the
     * listener. Any InternalError, including a missing user, goes to onFail.
     */
    internal fun updateAdInfo(adInfo: AdInfo, listener: UpdateAdInfoListener) {
        LogUtils.d({ "updateAdInfo" }, { "only chartboost need" })
        val adPlatform = getCurrentAd()?.adPlatform ?: ""
        CoroutineScope(Dispatchers.Main).launch {
            // Fetch a fresh ad ticket for the placement and merge it into the cached entry
            try {
                val newAd = ComboClient.requestRewardedAd(
                    placementId = adInfo.placementId,
                    adPlatform = adPlatform,
                    identityToken = IdPManager.user?.identityToken ?: throw InternalError(getStringById(R.string.combo_login_required_error)),
                    showInstantly = false
                )
                listener.onSuccess(updateAd(newAd))
            } catch (e: InternalError) {
                listener.onFail(e)
            }
        }
    }

    fun onDestroy() {
        LogUtils.d({ "onDestroy" }, { "unsubscribe" })
        Bus.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPreloadSuccess(event: PreloadSuccessMessage) {
        // Runs on the main thread because of ThreadMode.MAIN and only relays the placement id from
        // the module's preload success.
        LogUtils.d({ "onPreloadSuccess" }, { "placementId = ${event.placemenId}" })
        Callback.onPreloadAd(event.placemenId)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPreloadAdFail(event: PreloadAdFailMessage) {
        LogUtils.d({ "onPreloadAdFail" }, { "error = ${event.error}" })
        // Only placement-config and unknown ad errors go to error tracking. Other errors,
        // including ones that do not convert to AdError, still reach the callback.
        val error = convert(event.error, AdError::class.java)
        if (error?.type == AdError.ErrorType.PLACEMENT_ID_CONFIG_ERROR || error?.type == AdError.ErrorType.UNKNOWN_ERROR) {
            ErrorTrackingManager.captureException(event.error)
        }
        Callback.onPreloadFail(event.error)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowAdSuccess(showAdSuccessMessage: ShowAdSuccessMessage) {
        LogUtils.d({ "onShowAdSuccess" }, { showAdSuccessMessage.toString() })
        // CLICKED also posts a click event before notifying the callback. REWARDED does not call
        // Callback here; verifyAdImpression issues Callback.onShowAd for REWARDED with the reward.
        // Statuses not listed are ignored.
        when (showAdSuccessMessage.showAdStatus) {
            ShowAdStatus.START -> {
                Callback.onShowAd(showAdSuccessMessage.showAdStatus)
            }
            ShowAdStatus.CLICKED -> {
                postClickAdEvent(showAdSuccessMessage)
                Callback.onShowAd(showAdSuccessMessage.showAdStatus)
            }
            ShowAdStatus.CLOSED -> {
                Callback.onShowAd(showAdSuccessMessage.showAdStatus)
            }
            ShowAdStatus.REWARDED -> {
                // The completion event is built and posted from an IO coroutine rather than on the
                // main thread this handler runs on.
                CoroutineScope(Dispatchers.IO).launch {
                    postShowAdCompletionEvent(showAdSuccessMessage)
                }
            }
            else -> {

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserCleared(event: UserEvent.Cleared) {
        LogUtils.i(tag, "onUserCleared")
        // Cached ads were requested with the previous user's identity token, so all of them are
        // dropped.
        cacheAdMap.clear()
    }

    /**
     * Combines the reward details from the message with the current user's combo id, which is
     * empty when no user is logged in, and posts the result as a completion event on the bus.
     */
    internal fun postShowAdCompletionEvent(showAdSuccessMessage: ShowAdSuccessMessage) {
        val adNetworkPlatform = showAdSuccessMessage.adNetworkPlatform
        val adSourceId = showAdSuccessMessage.adSourceId
        val comboId = IdPManager.user?.comboId ?: ""
        val mediationPlatform: String = showAdSuccessMessage.mediationPlatform
        val ecpm = showAdSuccessMessage.ecpm
        val adType: AdType = showAdSuccessMessage.adType
        val currencyType = showAdSuccessMessage.currencyType
        val showAdCompletionEvent = ShowAdCompletionEvent(
            adNetworkPlatform,
            adSourceId,
            mediationPlatform,
            adType,
            comboId,
            ecpm,
            currencyType
        )
        Bus.post(showAdCompletionEvent)
    }

    /**
     * Builds a click event on the bus from the same message fields and combo id as the completion
     * event.
     */
    private fun postClickAdEvent(showAdSuccessMessage: ShowAdSuccessMessage) {
        val adNetworkPlatform = showAdSuccessMessage.adNetworkPlatform
        val adSourceId = showAdSuccessMessage.adSourceId
        val comboId = IdPManager.user?.comboId ?: ""
        val mediationPlatform: String = showAdSuccessMessage.mediationPlatform
        val ecpm = showAdSuccessMessage.ecpm
        val adType: AdType = showAdSuccessMessage.adType
        val currencyType = showAdSuccessMessage.currencyType
        val clickAdEvent = ClickAdEvent(
            adNetworkPlatform,
            adSourceId,
            mediationPlatform,
            comboId,
            adType,
            ecpm,
            currencyType
        )
        Bus.post(clickAdEvent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowAdFail(event: ShowAdFailMessage) {
        LogUtils.d({ "onShowAdFail" }, { "sdk oncall onShowAdFail ${event.error}" })
        val error = convert(event.error, AdError::class.java)
        // VIDEO_PLAY_FAIL is tracked for show failures, while the preload handler tracks only
        // config and unknown errors.
        if (error?.type == AdError.ErrorType.PLACEMENT_ID_CONFIG_ERROR ||
            error?.type == AdError.ErrorType.VIDEO_PLAY_FAIL ||
            error?.type == AdError.ErrorType.UNKNOWN_ERROR
        ) {
            ErrorTrackingManager.captureException(event.error)
        }
        Callback.onShowAdFail(event.error)
    }

    /**
     * Suspends, so it must be called from a coroutine. It reports the reward and every failure
     * through Callback itself and returns nothing to the caller.
     */
    internal suspend fun verifyAdImpression(adInfo: AdInfo, originAdPlatform: String, context: AdContext? = null) {
        LogUtils.i(
            { "verifyAdImpression" },
            { "originAdPlatform:$originAdPlatform,adPlayment:${adInfo.placementId},adImpressionId:${adInfo.impressionId}" }
        )
        // Both ids are sent to the server check, so an empty one fails at once; the whole AdInfo
        // goes into the error for diagnosis.
        if (adInfo.impressionId.isEmpty() || adInfo.adTicket.isEmpty()) {
            val e = Errors.create(InvalidArgumentsError("AdInfo", adInfo.toString()))
            Callback.onShowAdFail(e)
            ErrorTrackingManager.captureException(e)
            return
        }
        try {
            val reward = ComboClient.verifyAdImpression(
                impressionId = adInfo.impressionId,
                adPlatform = getCurrentAd()?.adPlatform ?: "",
                adTicket = adInfo.adTicket,
                originAdPlatform = originAdPlatform,
                context = context
            )
            LogUtils.d({ "verifyAdImpression" }, { "verifyAdImpression response: $reward" })
            Callback.onShowAd(ShowAdStatus.REWARDED, reward)
        } catch (e: InternalError) {
            LogUtils.d({ "verifyAdImpression" }, { "verifyAdImpression error: $e" })
            Callback.onShowAdFail(e)
        }
    }

    internal fun getCurrentAd(): IAd? {
        // Only the first EnumMap entry is used, which is the module with the lowest Module
        // ordinal; returns null when the map is empty.
        return adMap.values.firstOrNull()
    }

    internal interface UpdateAdInfoListener {
        fun onSuccess(adInfo: AdInfo)
        fun onFail(error: InternalError)
    }

    /**
     * Expired entries are treated as missing but left in the map; the next successful request for
     * that placement overwrites them.
     */
    private fun getAdInfoFromCache(placementId: String): AdInfo? {
        val adInfo = cacheAdMap[placementId]
        return if (adInfo?.isExternalPlacementIdExpired == true) {
            null
        } else {
            adInfo
        }
    }

    /**
     * Removes every placement whose AdInfo has the given external placement id. Filtering into a
     * separate map first means cacheAdMap is not changed while it is being iterated.
     */
    private fun removeAdFromCache(externalPlacementId: String) {
        val adInfoMap = cacheAdMap.filter { entry ->
            entry.value.externalPlacementId == externalPlacementId
        }
        cacheAdMap.keys.removeAll(adInfoMap.keys)
    }

    /**
     * If the placement is cached, the cached object gets the new ticket fields and is kept, so its
     * scenarioId and impressionId survive; otherwise newAd itself is stored. Example: the cached
     * ad has scenarioId "s1" and the refresh returns a new ticket. The result is the same object
     * with the new ticket and scenarioId still "s1".
     */
    internal fun updateAd(newAd: AdInfo): AdInfo {
        var ad = newAd
        cacheAdMap[ad.placementId]?.let {
            it.externalPlacementId = ad.externalPlacementId
            it.adTicket = ad.adTicket
            it.expiresAt = ad.expiresAt
            ad = it
        }
        cacheAdMap[ad.placementId] = ad
        return ad
    }

    /**
     * Writes the impression id onto the cached entry for this placement and returns that entry,
     * which is the object getAdImpression then shows.
     */
    internal fun updateAdImpressionId(ad: AdInfo, impressionId: String): AdInfo {
        var adInfo = ad
        cacheAdMap[adInfo.placementId]?.let {
            it.impressionId = impressionId
            adInfo = it
        }
        cacheAdMap[adInfo.placementId] = adInfo
        return adInfo
    }
}
