/*
 * Receives messages from page JavaScript as JSON strings of the form {cmd, args}, sends each
 * command to its handler, and returns replies through the callback as {cmd, response} JSON text.
 * The commands that answer (list, open_short_link, game_assets) reply through sendCallback. close
 * and captcha_result only forward to the callback, and the URL commands open an external link or
 * show a toast. Messages that cannot be parsed and unknown commands are logged and reported to
 * error tracking instead of being answered.
 */
package com.privetec.sdk.combo.view.web

import android.content.Context
import android.webkit.JavascriptInterface
import com.privetec.sdk.R
import com.privetec.sdk.api.utils.convertError
import com.privetec.sdk.combo.manager.ErrorTrackingManager
import com.privetec.sdk.combo.manager.GamerManager
import com.privetec.sdk.combo.manager.LocalServerManager
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.InvalidArgumentsError
import com.privetec.sdk.combo.utils.openExternalLink
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.ToastUtils
import com.privetec.sdk.core.utils.urlEncode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class JSInterface(
    private val context: Context,
    private val callback: JSInterfaceCallBack
) {

    private val tag: String = "JSInterface"

    companion object {
        /**
         * Keys shared with the page: messages use cmd and args, and replies use cmd and response.
         */
        const val JS_INTERFACE_NAME = "combo"
        const val CMD = "cmd"
        const val ARGS = "args"
        const val RESPONSE = "response"
        const val SUPPORTED_CMDS = "supported_cmds"
    }

    private val errorKey = "error"
    private val userMessageKey = "user_message"
    private val developerMessageKey = "developer_message"
    private val gameAssetsAvailableKey = "available"
    private val gameAssetsBaseUrlKey = "base_url"
    private val gameAssetsAssetsKey = "assets"

    /**
     * getString throws JSONException when cmd is missing, and so do JSON failures inside handlers
     * such as openShortLink, so all of them end in the catch below. args is optional and may be
     * null.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        try {
            val jsonObject = JSONObject(message)
            val cmd = jsonObject.getString(CMD)
            val args = jsonObject.optJSONObject(ARGS)
            when (cmd) {
                JSBridgeCmd.CLOSE.value -> close()
                JSBridgeCmd.OPEN_URL.value -> openUrl(cmd, args)
                JSBridgeCmd.LIST.value -> postSupportedCmds(cmd)
                JSBridgeCmd.OPEN_SHORT_LINK.value -> openShortLink(cmd, args)
                JSBridgeCmd.CAPTCHA_RESULT.value -> captchaResult(args)
                JSBridgeCmd.GAME_ASSETS.value -> postGameAssetsResult(cmd)
                JSBridgeCmd.OPEN_IN_BROWSER.value -> openInBrowser(args)
                else -> {
                    LogUtils.i(tag, "Unknown command: $cmd")
                    // An unknown command gets no reply to the page, only an error report.
                    val error = InvalidArgumentsError(CMD, cmd)
                    ErrorTrackingManager.captureException(error)
                }

            }
        } catch (e: JSONException) {
            LogUtils.i(tag, "Invalid JSON message: $message")
            val error = InternalError(e)
            ErrorTrackingManager.captureException(error)
        }
    }

    private fun close() {
        LogUtils.i(tag, "close command received")
        callback.close()
    }

    @Deprecated(
        "1.22.0 版本后建议使用 openUrl",
        ReplaceWith("openUrl(cmd, args)")
    )
    /**
     * Hands off to openUrl under its own command name, so the log shows open_in_browser.
     */
    private fun openInBrowser(args: JSONObject?) {
        LogUtils.i(tag, "open_in_browser command received")
        openUrl(JSBridgeCmd.OPEN_IN_BROWSER.value, args)
    }

    private fun openUrl(cmd: String, args: JSONObject?) {
        LogUtils.i(tag, "$cmd command received")
        // optString gives an empty string when url is missing, so a missing url and null args both
        // lead to the toast.
        val url = args?.optString("url")
        if (url.isNullOrEmpty()) {
            ToastUtils.showLong(R.string.combo_webview_url_error)
        } else {
            context.openExternalLink(url)
        }

    }

    private fun postSupportedCmds(cmd: String) {
        LogUtils.i(tag, "list command received")
        // Lists every enum value, including open_in_browser, for example {cmd: list, response:
        // {supported_cmds: [close, open_in_browser, ...]}}.
        val jsBridgeCmdValues = JSBridgeCmd.values().map { it.value }
        val response = JSONObject()
        response.put(SUPPORTED_CMDS, JSONArray(jsBridgeCmdValues))
        sendCallback(cmd, response)
    }

    private fun openShortLink(cmd: String, args: JSONObject?) {
        LogUtils.i(tag, "open_short_link command received")
        // getString and getJSONObject throw when short_link or game_data is missing, so both are
        // required whenever args is present. gameData is null only when args is null.
        val shortLink = args?.getString("short_link")
        val gameData = args?.getJSONObject("game_data")
        val gameDataMap = if (gameData != null) {
            val map = mutableMapOf<String, String>()
            gameData.keys().asSequence().forEach { key ->
                map[key] = gameData.getString(key)
            }
            map
        } else {
            emptyMap()
        }
        // The reply is sent from the completion callback, so it arrives once openShortLink reports
        // back; on success error is an empty string.
        GamerManager.openShortLink(context, shortLink ?: "", gameDataMap) { error ->
            val response = JSONObject()
            if (error != null) {
                // On failure the reply carries the error code, the user message and a URL-encoded
                // developer message.
                val internalError = convertError(error)
                response.put(errorKey, internalError.error)
                response.put(userMessageKey, internalError.message)
                if (response.put(
                        developerMessageKey,
                        internalError.detailMessage.urlEncode()
                    ) == null
                ) {
                    response.put(errorKey, "")
                }
            } else {
                response.put(errorKey, "")
            }
            sendCallback(cmd, response)
        }
    }

    private fun captchaResult(args: JSONObject?) {
        LogUtils.i(tag, "captchaResult command received:$args")
        val id = args?.optString("captcha_id")
        val result = args?.optString("captcha_result")
        // Both id and result must be non-empty; otherwise the message is dropped with no reply and
        // no error report.
        if (!id.isNullOrEmpty() && !result.isNullOrEmpty()) {
            callback.captchaResult(id, result)
        }
    }

    private fun postGameAssetsResult(cmd: String) {
        LogUtils.i(tag, "game_assets command received")
        val url = LocalServerManager.serverBaseUrl
        val response = JSONObject()
        val isAssetsAvailable = LocalServerManager.isServerAvailable
        try {
            // available is true only when the server is up and the base URL is non-empty, but
            // base_url and assets are added whenever the server is up.
            response.put(gameAssetsAvailableKey, isAssetsAvailable && url.isNotEmpty())
            if (isAssetsAvailable) {
                response.put(gameAssetsBaseUrlKey, url)
                val assetsFiles = LocalServerManager.assetsFilesPath
                response.put(gameAssetsAssetsKey, JSONArray(assetsFiles))
            }
            sendCallback(cmd, response)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }


    /**
     * value is the command name that postMessage matches against cmd.
     */
    private enum class JSBridgeCmd(val value: String) {
        CLOSE("close"),
        OPEN_IN_BROWSER("open_in_browser"),
        LIST("list"),
        OPEN_URL("open_url"),
        OPEN_SHORT_LINK("open_short_link"),
        CAPTCHA_RESULT("captcha_result"),
        GAME_ASSETS("game_assets")
    }

    @JavascriptInterface
    fun closeEvent() {
        LogUtils.i({ tag }, { "closeEvent" })
        callback.close()
    }

    private fun sendCallback(cmd: String, response: JSONObject) {
        // Example reply text: {"cmd":"game_assets","response":{"available":false}}.
        val jsonObject = JSONObject()
        jsonObject.put(CMD, cmd)
        jsonObject.put(RESPONSE, response)
        callback.callBack(jsonObject.toString())
    }
}
