/*
 * Redeems gift codes for a logged-in user. redeemGiftCode checks for a double tap, network
 * connectivity and an identity token. With those in place, it either sends a supplied code
 * straight to ComboClient or, when no code is given, fetches a ticket and preloads a page built
 * from the configured gift code URL. That page loads off-screen in the shared webView. Only a load
 * with no main-frame error starts GiftCodeActivity. Every failure goes to
 * Callback.onRedeemGiftCodeFail, and network calls run in coroutines on the main dispatcher.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.privetec.sdk.R
import com.privetec.sdk.api.model.options.RedeemGiftCodeOptions
import com.privetec.sdk.combo.Callback
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.InvalidArgumentsError
import com.privetec.sdk.combo.model.error.cause.NetWorkError
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.LoadingDialogUtil
import com.privetec.sdk.combo.utils.configureCookies
import com.privetec.sdk.combo.utils.configureSettings
import com.privetec.sdk.combo.utils.setupJavaScriptInterface
import com.privetec.sdk.combo.view.GiftCodeActivity
import com.privetec.sdk.core.utils.LanguageLocalization
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.NetworkUtils
import com.privetec.sdk.core.utils.ToastUtils
import com.privetec.sdk.core.utils.UIUtils
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.utils.startSafeActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object GiftCodeManager {
    private const val tag = "GiftCodeManager#"
    private var gameId: String? = null
    /**
     * The value is read from GlobalParameters on every access, so a changed configuration takes
     * effect on the next call.
     */
    private val giftCodeUrl: String
        get() = GlobalParameters.getStringValue("game_gift_code_url")
    /**
     * onReceivedError and onPageFinished share this flag for the current load. openGiftCodeUrl
     * resets it before each load so that an earlier failure cannot block a new page.
     */
    private var webViewLoadFailed: Boolean = false

    fun setup(activity: Activity, gameId: String) {
        // Only the id is stored here; the WebView is created later, once per page load.
        this.gameId = gameId
    }

    /**
     * openGiftCodeUrl replaces this with a new WebView on each call and destroys the previous
     * one. Because it is lateinit, reading it before the first call throws.
     */
    lateinit var webView: WebView
        private set

    private fun initWebView(activity: Activity) {
        if (this::webView.isInitialized) webView.destroy()
        webView = WebView(activity)
        webView.apply {
            configureSettings()
            configureCookies()
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // This is a static call, so it applies to every WebView in the process, not just this
            // one.
            WebView.setWebContentsDebuggingEnabled(false)
            setupJavaScriptInterface(activity) {}
        }
    }

    /**
     * 领取礼品码
     *
     * @param activity Activity 实例
     * @param options 领取礼品码参数
     */
    fun redeemGiftCode(activity: Activity, options: RedeemGiftCodeOptions) {
        LogUtils.i(tag, "redeemGiftCode options = $options")
        // A detected double tap returns without invoking any callback.
        if (UIUtils.isQuickDoubleClick()) {
            LogUtils.i(tag, "redeemGiftCode: Quick double click detected.")
            return
        }
        if (!NetworkUtils.isConnected(activity)) {
            Errors.create(NetWorkError()).run {
                ToastUtils.show(this.errorMsg)
                Callback.onRedeemGiftCodeFail(this)
            }
            return
        }
        // A missing user and a null or empty token both end in the same login-required failure.
        val identityToken = IdPManager.user?.identityToken
        if (identityToken.isNullOrEmpty()) {
            Callback.onRedeemGiftCodeFail(
                InternalError(
                    getStringById(R.string.combo_login_required_error)
                )
            )
            return
        }
        val giftCode = options.giftCode
        // A non-empty code is redeemed directly through the API; a null or empty code switches to
        // the ticket and web page flow.
        if (!giftCode.isNullOrEmpty()) {
            redeemGiftCode(
                identityToken,
                giftCode,
                options.serverId,
                options.roleId,
                options.roleName
            )
        } else {
            createGiftCodeTicket(activity, options, identityToken)
        }
    }

    private fun createGiftCodeTicket(
        activity: Activity,
        options: RedeemGiftCodeOptions,
        identityToken: String
    ) {
        // isNetworkUrl accepts only http and https URLs, so any other configured value fails here
        // before a ticket is requested.
        if (!URLUtil.isNetworkUrl(giftCodeUrl)) {
            val error = InvalidArgumentsError(
                "game_gift_code_url", giftCodeUrl,
                InvalidArgumentsError.ErrorType.INVALID_GIFT_CODE_URL
            )
            val internalError = InternalError(error)
            Callback.onRedeemGiftCodeFail(internalError)
            return
        }
        // Each call launches in a new scope on the main dispatcher. Only InternalError is caught
        // and reported; other exceptions are not handled here.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val ticket = ComboClient.createGiftCodeTicket(identityToken, options.serverId, options.roleId, options.roleName)
                openGiftCodeUrl(activity, ticket, options)
            } catch (e: InternalError) {
                LogUtils.e(tag, "createGiftCodeTicket fail = $e")
                Callback.onRedeemGiftCodeFail(e)
            }
        }
    }


    private fun redeemGiftCode(
        identityToken: String,
        giftCode: String,
        serverId: Int,
        roleId: String,
        roleName: String
    ) {
        LogUtils.i(
            tag, "redeemGiftCode request" +
                    " giftCode = $giftCode" +
                    " serverId = $serverId" +
                    " roleId = $roleId" +
                    " roleName = $roleName"
        )
        CoroutineScope(Dispatchers.Main).launch {
            try {
                ComboClient.redeemGiftCode(
                    identityToken,
                    giftCode,
                    serverId,
                    roleId,
                    roleName
                )
                // Success is reported only after the API call returns without throwing.
                Callback.onRedeemGiftCode()
            } catch (e: InternalError) {
                LogUtils.e(tag, "redeemGiftCode fail = $e")
                Callback.onRedeemGiftCodeFail(e)
            }
        }
    }

    internal fun openGiftCodeUrl(
        activity: Activity,
        ticket: String,
        options: RedeemGiftCodeOptions
    ) {
        // The loading dialog stays up until onPageFinished dismisses it, whether or not the load
        // failed.
        LoadingDialogUtil.show(500)
        val url = buildUrl(ticket, options)
        LogUtils.i(tag, "loadPage options = $options \n  buildUrl = $url ")
        initWebView(activity)
        webViewLoadFailed = false
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                LogUtils.i(tag, "onPageFinished  $url")
                LoadingDialogUtil.dismiss()
                // A main-frame error has already reported the failure, so the page is not shown.
                if (webViewLoadFailed) {
                    LogUtils.i(tag, "webViewLoadFailed")
                    return
                }
                Intent(activity, GiftCodeActivity::class.java).apply {
                    putExtra("url", url)
                    // When width or height is null, 100 is passed as the ratio.
                    putExtra("widthRatio", options.width ?: 100)
                    putExtra("heightRatio", options.height ?: 100)
                    activity.startSafeActivity(this)
                }
                Callback.onRedeemGiftCode()
                // Swapping in a plain client keeps later page-finished events on this WebView from
                // starting GiftCodeActivity again.
                webView.webViewClient = object : WebViewClient() {}
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                LogUtils.d(
                    tag, "isForMainFrame = ${request?.isForMainFrame} " +
                            "\n requestUrl = ${request?.url} \n error = ${error?.errorCode} " +
                            " ${error?.description} "
                )
                // Failures of sub-resources such as images or frames are logged and ignored. A
                // null request counts as a main-frame failure.
                if (request != null && !request.isForMainFrame) {
                    LogUtils.i(tag, "SubFrame load error (ignorable): URL: ${request.url?.host}")
                    return
                }
                // When error is null, ERROR_UNKNOWN stands in for the code; it is used only in the
                // log line.
                val code = error?.errorCode ?: ERROR_UNKNOWN
                val description = error?.description
                LogUtils.e(tag, "onReceivedError = code $code description $description")
                val internalError = InternalError(NetWorkError(url))
                Callback.onRedeemGiftCodeFail(internalError)
                // WebView can still deliver onPageFinished for a failed load, and this flag makes
                // that callback skip opening the activity.
                webViewLoadFailed = true
            }
        }
        webView.loadUrl(url)
    }

    /**
     * Any query parameters already in the configured URL are kept. ticket and then lang are
     * appended, and Uri.Builder percent-encodes their values, so a ticket containing spaces or
     * ampersands stays a single parameter.
     */
    private fun buildUrl(ticket: String, options: RedeemGiftCodeOptions): String {
        return Uri.parse(giftCodeUrl).buildUpon()
            .appendQueryParameter("ticket", ticket)
            .appendQueryParameter("lang", LanguageLocalization.getLanguageCode())
            .build().toString()
    }
}
