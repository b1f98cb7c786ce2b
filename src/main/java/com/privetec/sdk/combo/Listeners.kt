/*
 * Declares the listener interfaces the game implements to receive the outcome of each Combo call.
 * Every interface but KickOutListener pairs a success method with a fail method that takes an
 * InternalError. KickOutListener has only onKickOut, so a kick-out has no failure path. The
 * success methods carry the result data, such as the order id of a purchase or the user of a
 * login.
 */
package com.privetec.sdk.combo

import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.model.ad.ShowAdStatus
import com.privetec.sdk.combo.model.error.InternalError

/**
 * Result listeners of the Combo APIs. Callback keeps the last one of each kind and reports to it.
 */
interface SetupListener {
    /**
     * Per IAnalytics, the ThinkingData super properties arrive here, and AnalyticsManager returns
     * an empty map for them when no ThinkingData module is loaded.
     */
    fun onSetupSuccess(
        distro: String,
        gameId: String,
        version: String,
        thinkingDataSuperProperties: Map<String, Any>,
    )

    fun onSetupFail(error: InternalError)
}

interface PurchaseListener {
    fun onPurchaseSuccess(orderId: String)
    fun onPurchaseFail(error: InternalError)
}

interface PreloadAdListener {
    fun onPreloadAd(placementId: String)
    fun onPreloadAdFail(error: InternalError)
}

interface ShowAdListener {
    fun onShowAd(status: ShowAdStatus, reward: String?)
    fun onShowAdFail(error: InternalError)
}

interface LoginListener {
    fun onLoginSuccess(user: User)
    fun onLoginFail(error: InternalError)
}

interface LogoutListener {
    fun onLogout(comboId: String)
    fun onLogoutFail(error: InternalError)
}

interface QuitListener {
    fun onQuit()
    fun onQuitFail(error: InternalError)
}

interface KickOutListener {
    fun onKickOut(shouldExit: Boolean)
}

interface ShareListener {
    fun onShareSuccess()
    fun onShareFail(error: InternalError)
}

interface UpdateGameListener {
    fun onUpdateGameSuccess()
    fun onUpdateGameFail(error: InternalError)
}

interface DownloadUrlListener {
    fun onDownloadUrl(downloadUrl: String)
    fun onDownloadUrlFail(error: InternalError)
}

interface OpenShortLinkListener {
    fun onOpenShortLink()
    fun onOpenShortLinkFail(error: InternalError)
}

interface CheckAnnouncementsListener {
    /**
     * checkAnnouncementsRoutine passes the server's newAnnouncementsAvailable, judged against the
     * cached profile's last time and level.
     */
    fun onCheckAnnouncements(newAnnouncementsAvailable: Boolean)
    fun onCheckAnnouncementsFail(error: InternalError)
}

interface OpenAnnouncementsListener {
    fun onOpenAnnouncements()
    fun onOpenAnnouncementsFail(error: InternalError)
}

interface ComplainListener {
    fun onComplain()
    fun onComplainFail(error: InternalError)
}

interface RedeemGiftCodeListener {
    fun onRedeemGiftCode()
    fun onRedeemGiftCodeFail(error: InternalError)
}
