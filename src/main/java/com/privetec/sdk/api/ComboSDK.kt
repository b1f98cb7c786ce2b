/*
 * Adapts the game-facing API to Combo. Each method converts the public option types into Combo's
 * models, passes the call on, and turns the matching pair of listener callbacks into a single
 * ComboSDKCallback. Success values are wrapped in result objects, and every InternalError passes
 * through convertError first. Synchronous getters pass calls straight through or map enums by
 * constant name, so the public and internal enums must keep the same constant names. The class is
 * a singleton reached through getInstance, and PrivetecAccount holds static account calls that
 * need no instance.
 */
package com.privetec.sdk.api

import android.app.Activity
import com.privetec.sdk.api.model.ComboSDKCallback
import com.privetec.sdk.api.model.ComboSDKCheckAnnouncementsResult
import com.privetec.sdk.api.model.ComboSDKComplainResult
import com.privetec.sdk.api.model.ComboSDKDownloadUrlResult
import com.privetec.sdk.api.model.ComboSDKKickOutResult
import com.privetec.sdk.api.model.ComboSDKLoginInfo
import com.privetec.sdk.api.model.ComboSDKLoginResult
import com.privetec.sdk.api.model.ComboSDKLogoutResult
import com.privetec.sdk.api.model.ComboSDKOpenAnnouncementsResult
import com.privetec.sdk.api.model.ComboSDKOpenShortLinkResult
import com.privetec.sdk.api.model.ComboSDKPreloadAdResult
import com.privetec.sdk.api.model.ComboSDKPurchaseResult
import com.privetec.sdk.api.model.ComboSDKQuitResult
import com.privetec.sdk.api.model.ComboSDKRedeemGiftCodeResult
import com.privetec.sdk.api.model.ComboSDKResult
import com.privetec.sdk.api.model.ComboSDKSetupResult
import com.privetec.sdk.api.model.ComboSDKShareResult
import com.privetec.sdk.api.model.ComboSDKShowAdResult
import com.privetec.sdk.api.model.ComboSDKUpdateGameResult
import com.privetec.sdk.api.model.options.AdsOptions
import com.privetec.sdk.api.model.options.CheckAnnouncementsOptions
import com.privetec.sdk.api.model.options.ComboSDKFeature
import com.privetec.sdk.api.model.options.ComboSDKImageShareOptions
import com.privetec.sdk.api.model.options.ComboSDKLinkShareOptions
import com.privetec.sdk.api.model.options.ComboSDKPurchaseOptions
import com.privetec.sdk.api.model.options.ComboSDKRoleInfo
import com.privetec.sdk.api.model.options.ComboSDKSetupOptions
import com.privetec.sdk.api.model.options.ComboSDKShareOptions
import com.privetec.sdk.api.model.options.ComboSDKShareTarget
import com.privetec.sdk.api.model.options.ComboSDKUpdateGameOptions
import com.privetec.sdk.api.model.options.ComboSDKVideoShareOptions
import com.privetec.sdk.api.model.options.ComplainOptions
import com.privetec.sdk.api.model.options.LanguagePreference
import com.privetec.sdk.api.model.options.OpenAnnouncementsOptions
import com.privetec.sdk.api.model.options.PromoPseudoPurchaseOptions
import com.privetec.sdk.api.model.options.RedeemGiftCodeOptions
import com.privetec.sdk.api.utils.convertError
import com.privetec.sdk.combo.CheckAnnouncementsListener
import com.privetec.sdk.combo.Combo
import com.privetec.sdk.combo.ComplainListener
import com.privetec.sdk.combo.DownloadUrlListener
import com.privetec.sdk.combo.KickOutListener
import com.privetec.sdk.combo.LoginListener
import com.privetec.sdk.combo.LogoutListener
import com.privetec.sdk.combo.OpenAnnouncementsListener
import com.privetec.sdk.combo.OpenShortLinkListener
import com.privetec.sdk.combo.PreloadAdListener
import com.privetec.sdk.combo.PurchaseListener
import com.privetec.sdk.combo.QuitListener
import com.privetec.sdk.combo.RedeemGiftCodeListener
import com.privetec.sdk.combo.SetupListener
import com.privetec.sdk.combo.ShareListener
import com.privetec.sdk.combo.ShowAdListener
import com.privetec.sdk.combo.UpdateGameListener
import com.privetec.sdk.combo.model.Feature
import com.privetec.sdk.combo.model.GameUrl
import com.privetec.sdk.combo.model.RoleInfo
import com.privetec.sdk.combo.model.SetupOptions
import com.privetec.sdk.combo.model.ShareScene
import com.privetec.sdk.combo.model.ShareTarget
import com.privetec.sdk.combo.model.UpdateGameOptions
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.model.ad.ShowAdStatus
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.share.ImageShareOptions
import com.privetec.sdk.combo.model.share.LinkShareOptions
import com.privetec.sdk.combo.model.share.ShareOptions
import com.privetec.sdk.combo.model.share.VideoShareOptions

/**
 * The SDK's public face for games: each call maps onto Combo, and each result reaches the game's callback as a
 * ComboSDKResult holding either plain data or a ComboSDKError.
 */
class ComboSDK private constructor() {

    /**
     * The private constructor leaves this eagerly created instance as the only ComboSDK.
     */
    companion object {
        private val instance = ComboSDK()

        @JvmStatic
        fun getInstance(): ComboSDK = instance
    }

    object PrivetecAccount {
        @JvmStatic
        fun getUserId(): String = Combo.getUserId()

        @JvmStatic
        fun manageAccount(activity: Activity) {
            Combo.manageAccount(activity)
        }

        @JvmStatic
        fun changePassword(activity: Activity) {
            Combo.changePassword(activity)
        }

        @JvmStatic
        fun deleteAccount(activity: Activity) {
            Combo.deleteAccount(activity)
        }
    }

    /**
     * Every listener override below is a single expression that ends in succeed or fail, so each
     * result is wrapped in just these two places.
     */
    private fun <T> ComboSDKCallback<T>.succeed(data: T) = onResult(ComboSDKResult.success(data))

    /**
     * The internal error never reaches the game as it is; convertError turns it into the public
     * error that ComboSDKResult.fail carries.
     */
    private fun <T> ComboSDKCallback<T>.fail(error: InternalError) =
        onResult(ComboSDKResult.fail(convertError(error)))

    fun setup(activity: Activity, options: ComboSDKSetupOptions, callback: ComboSDKCallback<ComboSDKSetupResult>) {
        // SetupOptions is built from gameId, publishableKey, endpoint and extra by position, so
        // this order must match its constructor.
        Combo.setup(
            activity,
            SetupOptions(options.gameId, options.publishableKey, options.endpoint, options.extra),
            object : SetupListener {
                override fun onSetupSuccess(
                    distro: String,
                    gameId: String,
                    version: String,
                    thinkingDataSuperProperties: Map<String, Any>,
                ) = callback.succeed(ComboSDKSetupResult(distro, gameId, version, thinkingDataSuperProperties))

                override fun onSetupFail(error: InternalError) = callback.fail(error)
            },
        )
    }

    fun login(activity: Activity, callback: ComboSDKCallback<ComboSDKLoginResult>) {
        Combo.login(activity, object : LoginListener {
            // The internal User is reduced to the five fields that toLoginInfo copies.
            override fun onLoginSuccess(user: User) = callback.succeed(ComboSDKLoginResult(user.toLoginInfo()))
            override fun onLoginFail(error: InternalError) = callback.fail(error)
        })
    }

    /**
     * This is null whenever Combo has no login info, because of the safe call.
     */
    fun getLoginInfo(): ComboSDKLoginInfo? = Combo.getLoginInfo()?.toLoginInfo()

    fun logout(activity: Activity, callback: ComboSDKCallback<ComboSDKLogoutResult>) {
        Combo.logout(activity, object : LogoutListener {
            override fun onLogout(comboId: String) = callback.succeed(ComboSDKLogoutResult(comboId))
            override fun onLogoutFail(error: InternalError) = callback.fail(error)
        })
    }

    fun purchase(
        activity: Activity,
        options: ComboSDKPurchaseOptions,
        callback: ComboSDKCallback<ComboSDKPurchaseResult>,
    ) {
        // Only the order token from the options reaches Combo, and success returns the order id.
        Combo.purchase(activity, options.orderToken, object : PurchaseListener {
            override fun onPurchaseSuccess(orderId: String) = callback.succeed(ComboSDKPurchaseResult(orderId))
            override fun onPurchaseFail(error: InternalError) = callback.fail(error)
        })
    }

    fun preloadAd(activity: Activity, options: AdsOptions, callback: ComboSDKCallback<ComboSDKPreloadAdResult>) {
        // A missing scenarioId becomes an empty string, because Combo takes a non-null one; showAd
        // does the same.
        Combo.preloadAd(activity, options.placementId, options.scenarioId ?: "", object : PreloadAdListener {
            override fun onPreloadAd(placementId: String) = callback.succeed(ComboSDKPreloadAdResult(placementId))
            override fun onPreloadAdFail(error: InternalError) = callback.fail(error)
        })
    }

    fun showAd(activity: Activity, options: AdsOptions, callback: ComboSDKCallback<ComboSDKShowAdResult>) {
        Combo.showAd(activity, options.placementId, options.scenarioId ?: "", object : ShowAdListener {
            override fun onShowAd(status: ShowAdStatus, reward: String?) =
                callback.succeed(ComboSDKShowAdResult(status.name, reward))

            override fun onShowAdFail(error: InternalError) = callback.fail(error)
        })
    }

    fun share(activity: Activity, options: ComboSDKShareOptions, callback: ComboSDKCallback<ComboSDKShareResult>) {
        // toShareOptions runs before Combo.share; if a target or scene name has no internal match,
        // valueOf throws here and the callback is never called.
        Combo.share(activity, options.toShareOptions(), object : ShareListener {
            override fun onShareSuccess() = callback.succeed(ComboSDKShareResult())
            override fun onShareFail(error: InternalError) = callback.fail(error)
        })
    }

    /**
     * Each internal ShareTarget is matched by constant name to a ComboSDKShareTarget; a name
     * missing on the public side makes valueOf throw IllegalArgumentException.
     */
    fun getAvailableShareTargets(): List<ComboSDKShareTarget> =
        Combo.getAvailableShareTargets().map { ComboSDKShareTarget.valueOf(it.name) }

    /**
     * The mapping runs the other way here: a public feature name missing from Feature throws
     * instead of returning false.
     */
    fun isFeatureAvailable(feature: ComboSDKFeature): Boolean =
        Combo.isFeatureAvailable(Feature.valueOf(feature.name))

    fun updateGame(
        activity: Activity,
        options: ComboSDKUpdateGameOptions,
        callback: ComboSDKCallback<ComboSDKUpdateGameResult>,
    ) {
        // Only forceUpdate is carried into UpdateGameOptions.
        Combo.updateGame(activity, UpdateGameOptions(options.forceUpdate), object : UpdateGameListener {
            override fun onUpdateGameSuccess() = callback.succeed(ComboSDKUpdateGameResult())
            override fun onUpdateGameFail(error: InternalError) = callback.fail(error)
        })
    }

    /**
     * The only call here besides registerKickOut that takes a callback but no activity.
     */
    fun getDownloadUrl(callback: ComboSDKCallback<ComboSDKDownloadUrlResult>) {
        Combo.getDownloadUrl(object : DownloadUrlListener {
            override fun onDownloadUrl(downloadUrl: String) =
                callback.succeed(ComboSDKDownloadUrlResult(downloadUrl))

            override fun onDownloadUrlFail(error: InternalError) = callback.fail(error)
        })
    }

    fun quit(activity: Activity, callback: ComboSDKCallback<ComboSDKQuitResult>) {
        Combo.quit(activity, object : QuitListener {
            override fun onQuit() = callback.succeed(ComboSDKQuitResult())
            override fun onQuitFail(error: InternalError) = callback.fail(error)
        })
    }

    fun reportCreateRole(roleInfo: ComboSDKRoleInfo) {
        // The role is converted field by field and reported, with no result for the game;
        // reportEnterGame does the same.
        Combo.reportCreateRole(roleInfo.toRoleInfo())
    }

    fun reportEnterGame(roleInfo: ComboSDKRoleInfo) {
        Combo.reportEnterGame(roleInfo.toRoleInfo())
    }

    fun getVersion(): String = Combo.getVersion()

    /**
     * Read from a Combo property, unlike the getters around it, which call methods.
     */
    fun getDistro(): String = Combo.distro

    fun getDeviceId(): String = Combo.getDeviceId()

    fun getVariant(): String = Combo.getVariant()

    fun getSubvariant(): String = Combo.getSubvariant()

    fun getParameters(): Map<String, Any> = Combo.getParameters()

    fun openAppSettings(activity: Activity) {
        Combo.openAppSettings(activity)
    }

    fun contactSupport(activity: Activity) {
        Combo.contactSupport(activity)
    }

    fun openGameUrl(activity: Activity, url: GameUrl) {
        Combo.openGameUrl(activity, url)
    }

    /**
     * Unity passes no map when it has no game data to attach.
     */
    fun openShortLink(
        activity: Activity,
        shortLink: String,
        gameData: Map<String, String>?,
        callback: ComboSDKCallback<ComboSDKOpenShortLinkResult>,
    ) {
        // Combo therefore always receives a map, even an empty one.
        Combo.openShortLink(activity, shortLink, gameData ?: emptyMap(), object : OpenShortLinkListener {
            override fun onOpenShortLink() = callback.succeed(ComboSDKOpenShortLinkResult())
            override fun onOpenShortLinkFail(error: InternalError) = callback.fail(error)
        })
    }

    fun checkAnnouncements(
        activity: Activity,
        options: CheckAnnouncementsOptions,
        callback: ComboSDKCallback<ComboSDKCheckAnnouncementsResult>,
    ) {
        // Only the profile and level from the options go to Combo.
        Combo.checkAnnouncements(activity, options.profile, options.level, object : CheckAnnouncementsListener {
            override fun onCheckAnnouncements(newAnnouncementsAvailable: Boolean) =
                callback.succeed(ComboSDKCheckAnnouncementsResult(newAnnouncementsAvailable))

            override fun onCheckAnnouncementsFail(error: InternalError) = callback.fail(error)
        })
    }

    fun openAnnouncements(
        activity: Activity,
        options: OpenAnnouncementsOptions,
        callback: ComboSDKCallback<ComboSDKOpenAnnouncementsResult>,
    ) {
        // Profile, level, width and height are passed by position, so their order must match
        // Combo.openAnnouncements.
        Combo.openAnnouncements(
            activity, options.profile, options.level, options.width, options.height,
            object : OpenAnnouncementsListener {
                override fun onOpenAnnouncements() = callback.succeed(ComboSDKOpenAnnouncementsResult())
                override fun onOpenAnnouncementsFail(error: InternalError) = callback.fail(error)
            },
        )
    }

    fun complain(activity: Activity, options: ComplainOptions, callback: ComboSDKCallback<ComboSDKComplainResult>) {
        // ComplainOptions goes to Combo unconverted, because both sides use the same type;
        // redeemGiftCode passes its options the same way.
        Combo.complain(activity, options, object : ComplainListener {
            override fun onComplain() = callback.succeed(ComboSDKComplainResult())
            override fun onComplainFail(error: InternalError) = callback.fail(error)
        })
    }

    fun promoPseudoPurchase(activity: Activity, options: PromoPseudoPurchaseOptions) {
        // Only the amount is passed, and no result comes back.
        Combo.promoPseudoPurchase(activity, options.amount)
    }

    /**
     * The Boolean comes straight from Combo.
     */
    fun resetGuest(activity: Activity): Boolean = Combo.resetGuest(activity)

    fun getLanguagePreference(activity: Activity): LanguagePreference = Combo.getLanguagePreference(activity)

    fun setLanguagePreference(activity: Activity, languagePreference: LanguagePreference) {
        Combo.setLanguagePreference(activity, languagePreference)
    }

    fun getLanguageCode(activity: Activity): String = Combo.getLanguageCode()

    fun redeemGiftCode(
        activity: Activity,
        options: RedeemGiftCodeOptions,
        callback: ComboSDKCallback<ComboSDKRedeemGiftCodeResult>,
    ) {
        Combo.redeemGiftCode(activity, options, object : RedeemGiftCodeListener {
            override fun onRedeemGiftCode() = callback.succeed(ComboSDKRedeemGiftCodeResult())
            override fun onRedeemGiftCodeFail(error: InternalError) = callback.fail(error)
        })
    }

    fun registerKickOut(callback: ComboSDKCallback<ComboSDKKickOutResult>) {
        // The listener reports only kick-outs, so this callback receives only success results,
        // each carrying shouldExit.
        Combo.registerKickOut(object : KickOutListener {
            override fun onKickOut(shouldExit: Boolean) = callback.succeed(ComboSDKKickOutResult(shouldExit))
        })
    }

    /**
     * Named arguments copy the fields one to one, so a field added to User does not appear in the
     * login info until it is added here.
     */
    private fun User.toLoginInfo() = ComboSDKLoginInfo(
        comboId = comboId,
        identityToken = identityToken,
        idp = idp,
        externalId = externalId,
        externalName = externalName,
    )

    private fun ComboSDKRoleInfo.toRoleInfo() = RoleInfo(
        roleId = roleId,
        roleName = roleName,
        roleLevel = roleLevel,
        serverId = serverId,
        serverName = serverName,
    )

    /**
     * The target and scene are converted once for all three kinds, and a null scene stays null.
     * Because the when is the returned value, it must cover every subclass of
     * ComboSDKShareOptions, so adding a kind means adding a branch here.
     */
    private fun ComboSDKShareOptions.toShareOptions(): ShareOptions {
        // Inside its own initializer the new local is not yet in scope, so target.name reads the
        // receiver's public target; below, target = target passes this converted local.
        val target = ShareTarget.valueOf(target.name)
        val scene = scene?.let { ShareScene.valueOf(it.name) }
        return when (this) {
            is ComboSDKVideoShareOptions -> VideoShareOptions(
                target = target, scene = scene, text = text, title = title,
                videoUrl = videoUrl, videoCoverUrl = videoCoverUrl, hashtag = hashtag,
            )
            is ComboSDKLinkShareOptions -> LinkShareOptions(
                target = target, scene = scene, text = text, title = title,
                linkUrl = linkUrl, linkCoverUrl = linkCoverUrl,
            )
            is ComboSDKImageShareOptions -> ImageShareOptions(
                target = target, scene = scene, text = text, title = title,
                imagePath = imageUrl, hashtag = hashtag,
            )
        }
    }
}
