/*
 * Routes SDK results to the game. A caller reports success or failure through the paired on…
 * method, which forwards the result to whichever listener of that kind is set at that moment. Each
 * of the fifteen kinds keeps its own field, so setting one listener never touches another. A
 * listener must be set before its result is reported, because nothing is stored for later
 * delivery.
 */
package com.privetec.sdk.combo

import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.model.ad.ShowAdStatus
import com.privetec.sdk.combo.model.error.InternalError

/**
 * Holds one listener per kind. Setting a listener replaces the previous one, so only the last
 * listener gets results; with no listener set a result is dropped. Callers are on the main thread.
 */
internal object Callback {
    /**
     * Stays null until setSetupListener is called; both setup outcomes read it at report time.
     */
    private var setupListener: SetupListener? = null
    private var purchaseListener: PurchaseListener? = null
    private var preloadAdListener: PreloadAdListener? = null
    private var showAdListener: ShowAdListener? = null
    private var loginListener: LoginListener? = null
    private var logoutListener: LogoutListener? = null
    private var quitListener: QuitListener? = null
    private var kickOutListener: KickOutListener? = null
    private var shareListener: ShareListener? = null
    private var updateGameListener: UpdateGameListener? = null
    private var openShortLinkListener: OpenShortLinkListener? = null
    private var checkAnnouncementsListener: CheckAnnouncementsListener? = null
    private var openAnnouncementsListener: OpenAnnouncementsListener? = null
    private var complainListener: ComplainListener? = null
    private var redeemGiftCodeListener: RedeemGiftCodeListener? = null

    /**
     * A replacement applies from the next report on; results already reported are not replayed to
     * it.
     */
    fun setSetupListener(listener: SetupListener) {
        setupListener = listener
    }

    /**
     * Passes the four values straight through; the properties map is handed over as the same
     * reference, not copied.
     */
    fun onSetupSuccess(
        distro: String,
        gameId: String,
        sdkVersion: String,
        thinkingDataSuperProperties: Map<String, Any>,
    ) {
        setupListener?.onSetupSuccess(distro, gameId, sdkVersion, thinkingDataSuperProperties)
    }

    /**
     * A failure goes to the same listener as success; with no listener set, the error is simply
     * lost.
     */
    fun onSetupFail(error: InternalError) {
        setupListener?.onSetupFail(error)
    }

    fun setPurchaseListener(listener: PurchaseListener) {
        purchaseListener = listener
    }

    /**
     * The order id is forwarded unchanged; success and failure both go to the one purchase
     * listener.
     */
    fun onPurchaseSuccess(orderId: String) {
        purchaseListener?.onPurchaseSuccess(orderId)
    }

    fun onPurchaseFail(error: InternalError) {
        purchaseListener?.onPurchaseFail(error)
    }

    fun setPreloadAdListener(listener: PreloadAdListener) {
        preloadAdListener = listener
    }

    fun onPreloadAd(placementId: String) {
        preloadAdListener?.onPreloadAd(placementId)
    }

    /**
     * Named onPreloadFail here but calls the listener's onPreloadAdFail; every other kind uses the
     * same name on both sides.
     */
    fun onPreloadFail(error: InternalError) {
        preloadAdListener?.onPreloadAdFail(error)
    }

    fun setShowAdListener(listener: ShowAdListener) {
        showAdListener = listener
    }

    /**
     * reward defaults to null, so status-only reports need not pass it; it reaches the listener as
     * the second argument either way.
     */
    fun onShowAd(status: ShowAdStatus, reward: String? = null) {
        showAdListener?.onShowAd(status, reward)
    }

    fun onShowAdFail(error: InternalError) {
        showAdListener?.onShowAdFail(error)
    }

    fun setLoginListener(listener: LoginListener) {
        loginListener = listener
    }

    /**
     * Hands over the User object itself, without converting it.
     */
    fun onLoginSuccess(user: User) {
        loginListener?.onLoginSuccess(user)
    }

    fun onLoginFail(error: InternalError) {
        loginListener?.onLoginFail(error)
    }

    fun setLogoutListener(listener: LogoutListener) {
        logoutListener = listener
    }

    /**
     * A logout success carries only a comboId string.
     */
    fun onLogout(comboId: String) {
        logoutListener?.onLogout(comboId)
    }

    fun onLogoutFail(error: InternalError) {
        logoutListener?.onLogoutFail(error)
    }

    fun setQuitListener(listener: QuitListener) {
        quitListener = listener
    }

    /**
     * A quit success carries no payload; the listener learns only that it happened.
     */
    fun onQuit() {
        quitListener?.onQuit()
    }

    fun onQuitFail(error: InternalError) {
        quitListener?.onQuitFail(error)
    }

    fun setKickOutListener(listener: KickOutListener) {
        kickOutListener = listener
    }

    /**
     * Kick-out has no failure path: this is its only report, and shouldExit is passed through
     * unchanged.
     */
    fun onKickOut(shouldExit: Boolean) {
        kickOutListener?.onKickOut(shouldExit)
    }

    fun setShareListener(listener: ShareListener) {
        shareListener = listener
    }

    fun onShareSuccess() {
        shareListener?.onShareSuccess()
    }

    fun onShareFail(error: InternalError) {
        shareListener?.onShareFail(error)
    }

    fun setUpdateGameListener(listener: UpdateGameListener) {
        updateGameListener = listener
    }

    fun onUpdateGameSuccess() {
        updateGameListener?.onUpdateGameSuccess()
    }

    fun onUpdateGameFail(error: InternalError) {
        updateGameListener?.onUpdateGameFail(error)
    }

    fun setOpenShortLinkListener(listener: OpenShortLinkListener) {
        openShortLinkListener = listener
    }

    /**
     * Called from openShortLinkAction's callback when no error came back.
     */
    fun onOpenShortLink() {
        openShortLinkListener?.onOpenShortLink()
    }

    fun onOpenShortLinkFail(error: InternalError) {
        openShortLinkListener?.onOpenShortLinkFail(error)
    }

    fun setCheckAnnouncementsListener(listener: CheckAnnouncementsListener) {
        checkAnnouncementsListener = listener
    }

    /**
     * A false value is still a success; only onCheckAnnouncementsFail signals an error.
     */
    fun onCheckAnnouncements(newAnnouncementsAvailable: Boolean) {
        checkAnnouncementsListener?.onCheckAnnouncements(newAnnouncementsAvailable)
    }

    fun onCheckAnnouncementsFail(error: InternalError) {
        checkAnnouncementsListener?.onCheckAnnouncementsFail(error)
    }

    fun setOpenAnnouncementsListener(listener: OpenAnnouncementsListener) {
        openAnnouncementsListener = listener
    }

    fun onOpenAnnouncements() {
        openAnnouncementsListener?.onOpenAnnouncements()
    }

    fun onOpenAnnouncementsFail(error: InternalError) {
        openAnnouncementsListener?.onOpenAnnouncementsFail(error)
    }

    fun setComplainListener(listener: ComplainListener) {
        complainListener = listener
    }

    fun onComplain() {
        complainListener?.onComplain()
    }

    fun onComplainFail(error: InternalError) {
        complainListener?.onComplainFail(error)
    }

    fun setRedeemGiftCodeListener(listener: RedeemGiftCodeListener) {
        redeemGiftCodeListener = listener
    }

    /**
     * Like share, update, complain and announcements opening, success here carries no data.
     */
    fun onRedeemGiftCode() {
        redeemGiftCodeListener?.onRedeemGiftCode()
    }

    fun onRedeemGiftCodeFail(error: InternalError) {
        redeemGiftCodeListener?.onRedeemGiftCodeFail(error)
    }
}
