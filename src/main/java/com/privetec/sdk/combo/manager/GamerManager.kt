/*
 * Opens a game short link for the signed-in user, either in an in-app web page or in an external
 * app. openShortLink checks the configured endpoint and the link and drops quick repeated taps,
 * then starts a main-thread coroutine that calls loadShortLinkConfig. gotoLink takes a
 * ShortLinkConfig, checks login, WeChat installation for WEIXIN links and required game data,
 * builds the goto URL and asks ComboClient for the final web URL. Check failures and InternalError
 * from the request reach onError, a successful open calls onError(null), and a dropped double tap
 * calls neither.
 */
package com.privetec.sdk.combo.manager

import android.content.Context
import android.webkit.URLUtil

import com.privetec.sdk.R
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.InvalidArgumentsError
import com.privetec.sdk.combo.model.gamer.LinkType
import com.privetec.sdk.combo.model.gamer.OpenWith
import com.privetec.sdk.combo.model.gamer.ShortLinkConfig
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.openExternalLink
import com.privetec.sdk.combo.utils.startWebContentActivity
import com.privetec.sdk.core.utils.AppUtils
import com.privetec.sdk.core.utils.LanguageLocalization
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.UIUtils
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.utils.urlEncode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 游戏内管理器
 */
object GamerManager {
    const val TAG = "GamerManager"
    private const val GAMER_API_VERSION = "v1"
    /**
     * Read once when the object is first initialized, and shared by both openShortLink and
     * gotoLink.
     */
    internal val gamerApiEndpoint= GlobalParameters.getStringValue("game_gamer_api_endpoint")

    fun openShortLink(activity: Context, shortLink: String, gameData: Map<String, String>, onError: (_: InternalError?) -> Unit) {
        if (!URLUtil.isNetworkUrl(gamerApiEndpoint)) {
            LogUtils.e(TAG, "game_gamer_api_endpoint is not NetworkUrl")
            onError(Errors.create(InvalidArgumentsError("game_gamer_api_endpoint")))
            return
        }
        if (shortLink.isEmpty()) {
            onError(Errors.create(InvalidArgumentsError("shortLink", errorType = InvalidArgumentsError.ErrorType.INVALID_SHORT_LINK)))
            return
        }
        // A detected double tap returns without calling onError, so the caller gets no callback
        // for it.
        if (UIUtils.isQuickDoubleClick()) {
            LogUtils.i(TAG, "openShortLink: Quick double click detected.")
            return
        }
        getShortLinkConfig(activity, shortLink, gameData, onError)
    }

    private fun getShortLinkConfig(activity: Context, shortLink: String, gameData: Map<String, String>, onError: (_: InternalError?) -> Unit) {
        // A new scope is created on every call, and nothing here cancels it.
        CoroutineScope(Dispatchers.Main).launch {
            loadShortLinkConfig(shortLink, onError, activity, gameData)
        }
    }

    internal fun gotoLink(activity: Context, shortLink: String, gamerLinkConfig: ShortLinkConfig, gameData: Map<String, String>, onError: (_: InternalError?) -> Unit) {
        val identityToken = IdPManager.user?.identityToken
        val requiredGameData = gamerLinkConfig.requiredGameData
        val linkType = gamerLinkConfig.linkType

        // Login is checked before the WeChat and game data checks, so a signed-out user always
        // gets the login error first.
        if (identityToken.isNullOrEmpty()) {
            onError(InternalError(getStringById(R.string.combo_login_required_error)))
            return
        }
        if (linkType == LinkType.WEIXIN) {
            if (!AppUtils.isWeiXinInstalled(activity)) {
                onError(InternalError(getStringById(R.string.combo_weixin_not_installed_error)))
                return
            }
        }
        // A field counts as missing when it is absent or blank; for required ["server", "role"]
        // and gameData {server: "s1", role: " "} the error text is "Missing fields: role".
        val missing = requiredGameData.filter { gameData[it].isNullOrBlank() }
        if (missing.isNotEmpty()) {
            onError(Errors.create(InvalidArgumentsError("gameData",
                "Missing fields: ${missing.joinToString(", ")}",
                errorType = InvalidArgumentsError.ErrorType.INVALID_GAME_DATA)))
            return
        }

        val gotoLinkUrl= buildString {
            append(gamerApiEndpoint + "/$GAMER_API_VERSION/goto/$shortLink")
            append("?id_token=${identityToken}")
            // Every gameData entry is sent, not only the required ones; {server: "s1"} adds
            // "&game.server=s1".
            gameData.forEach { (key, value) ->
                append("&game.$key=${value.urlEncode()}")
            }
            append("&lang=${LanguageLocalization.getLanguageCode()}")
        }

        // the identity token is masked so it does not end up in the log
        LogUtils.i({ TAG }, { "gotoLinkUrl = ${gotoLinkUrl.replace(identityToken, "***")}" })

        CoroutineScope(Dispatchers.Main).launch {
            try {
                val gotoLink = ComboClient.gotoLink(gotoLinkUrl)
                LogUtils.i(TAG, "gotoLink = ${gotoLink}")
                // Only OpenWith.Webview opens in-app; any other value opens the link externally.
                if (gamerLinkConfig.openWith == OpenWith.Webview) {
                    activity.startWebContentActivity(gotoLink.webUrl, gamerLinkConfig.isShowNavigationBar, gamerLinkConfig.orientation)
                } else {
                    activity.openExternalLink(gotoLink.webUrl)
                }
                // A null error is how the caller learns the link was opened.
                onError(null)
            } catch (e: InternalError) {
                LogUtils.e({ TAG }, { "gotoLink = ${e}" })
                onError(e)
            }
        }
    }
}
