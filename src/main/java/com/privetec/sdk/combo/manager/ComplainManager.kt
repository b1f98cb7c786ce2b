/*
 * Runs the complaint flow. complain checks the network, the configured page address, rapid repeat
 * taps and the signed-in user's identity token, then launches complainTask on the main dispatcher.
 * loadComplainPage builds the page address with its query parameters and loads it in a fresh
 * off-screen WebView. Only when the main frame finishes without error does it open
 * ComplainActivity with the final URL and size ratios and report success through Callback. Each
 * failure is shown as a toast and reported through Callback.onComplainFail, except the login
 * check, which only reports. setup must run before a page is built, because buildComplainUrl reads
 * the lateinit gameId.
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
import com.privetec.sdk.api.model.options.ComplainOptions
import com.privetec.sdk.combo.Callback
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.cause.NetWorkError
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.LoadingDialogUtil
import com.privetec.sdk.combo.utils.configureCookies
import com.privetec.sdk.combo.utils.configureSettings
import com.privetec.sdk.combo.utils.setupJavaScriptInterface
import com.privetec.sdk.combo.view.ComplainActivity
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

/**
 * 投诉管理器（ComplainManager）
 *
 * 提供投诉相关功能：
 *  - 配置 WebView、JS 交互及 Cookie 设置
 *  - 加载投诉页面
 *  - 构建投诉 URL
 *  - 管理投诉流程（申请 ticket、加载投诉页面）
 */
object ComplainManager {
    private const val tag = "ComplainManager#"
    /**
     * Read by buildComplainUrl; reading it before setup has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var gameId: String

    /**
     * Re-read from GlobalParameters on every access, so a changed configuration value takes effect
     * on the next complain call.
     */
    private val complainUrl: String
        get() = GlobalParameters.getStringValue("game_complain_url")

    /** WebView 加载失败标志 */
    private var webViewLoadFailed = false

    /**
     * 设置游戏 ID
     *
     * @param activity 当前 Activity
     * @param gameId 游戏 ID
     */
    fun setup(activity: Activity, gameId: String, ) {
        // Only the game ID is kept; it becomes the game_id query parameter of every complaint URL.
        this.gameId = gameId
    }

    /**
     * 全局唯一WebView实例
     */
    lateinit var webView: WebView
        /**
         * Writable only inside this object, by initWebView, which replaces the instance on each
         * page load.
         */
        private set

    /** 初始化 WebView 实例及其配置 */
    private fun initWebView(activity: Activity) {
        // Each page load creates a new WebView and destroys the previous instance.
        if (this::webView.isInitialized) webView.destroy()
        webView = WebView(activity)
        webView.configureSettings()
        webView.configureCookies()
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // This is a static setting, so it turns off content debugging for every WebView in the
        // process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false)
        webView.setupJavaScriptInterface(activity) { }
    }

    /**
     * 执行投诉操作
     *
     * @param activity 当前 Activity
     * @param options 投诉选项配置
     */
    fun complain(activity: Activity, options: ComplainOptions) {
        LogUtils.i(tag, "complain options = $options")
        // The connectivity check comes first, so no URL validation or login lookup happens while
        // offline; the failure is both toasted and reported.
        if (!NetworkUtils.isConnected(activity)) {
            val internalError = Errors.create(
                NetWorkError()
            )
            ToastUtils.show(internalError.errorMsg)
            Callback.onComplainFail(internalError)
            return
        }
        // Rejects a configured address that is empty or not http or https, since it becomes the
        // base of the page URL.
        if (!URLUtil.isNetworkUrl(complainUrl)){
            val errorMsg = getStringById(R.string.combo_complain_url_error)
            ToastUtils.showLong(errorMsg)
            val internalError = InternalError(errorMsg)
            Callback.onComplainFail(internalError)
            return
        }
        // 防止快速重复点击
        if (UIUtils.isQuickDoubleClick()) {
            // A repeated tap is dropped without any failure callback.
            LogUtils.i(tag, "complain: Quick double click detected.")
            return
        }

        // 获取用户信息，检查 Ticket 是否有效
        val identityToken = IdPManager.user?.identityToken
        // A missing or empty token ends the flow with a login-required failure before any
        // coroutine starts.
        if (identityToken.isNullOrEmpty()) {
            Callback.onComplainFail(InternalError(getStringById(R.string.combo_login_required_error)))
            return
        }
        // The scope is created per call and not stored, so nothing in this object cancels the
        // launched task.
        CoroutineScope(Dispatchers.Main).launch { complainTask(identityToken, options, activity) }
    }

    internal fun loadComplainPage(activity: Activity, ticket: String?, options: ComplainOptions){
        // The dialog is shown before the WebView exists and is dismissed in onPageFinished.
        LoadingDialogUtil.show(500)
        val buildComplainUrl = buildComplainUrl(ticket, options)
        LogUtils.i(tag, "loadComplainPage options = $options \n  buildComplainUrl = $buildComplainUrl ")
        initWebView(activity)
        // Reset after initWebView, so an error from an earlier load cannot suppress this load's
        // success path.
        webViewLoadFailed = false
        // The client is attached before loadUrl, so it receives every callback of this load.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                LogUtils.i(tag, "onPageFinished  $url")
                LoadingDialogUtil.dismiss()
                // onPageFinished still fires after a main-frame error, so this flag stops a failed
                // load from opening the activity and reporting success after onComplainFail.
                if (webViewLoadFailed){
                    LogUtils.i(tag, "webViewLoadFailed")
                    return
                }
                val intent = Intent(activity, ComplainActivity::class.java).apply {
                    putExtra("url", url)
                    // A missing width or height defaults to 100; for example width 80 and height
                    // null pass widthRatio 80 and heightRatio 100.
                    putExtra("widthRatio", options.width ?: 100)
                    putExtra("heightRatio", options.height ?: 100)
                }
                activity.startSafeActivity(intent)
                // Success is reported here. The client is then swapped for a plain one, so later
                // page-finished events in this WebView do not open ComplainActivity again.
                Callback.onComplain()
                // 加载完成后，重置为普通 WebViewClient
                webView.webViewClient = object : WebViewClient() {}
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                LogUtils.d(tag, "isForMainFrame = ${request?.isForMainFrame} \n requestUrl = ${request?.url} \n error = ${error?.errorCode}  ${error?.description} ")
                val requestUrl = request?.url
                // Sub-resource failures are logged and ignored; only a main-frame error fails the
                // complaint. A null request is treated as a main-frame error.
                if (request != null && !request.isForMainFrame) {
                    LogUtils.i(tag, "SubFrame load error (ignorable): URL: ${requestUrl?.host}")
                    return
                }
                // ERROR_UNKNOWN is the inherited WebViewClient constant, used when no error object
                // is given.
                val code = error?.errorCode ?: ERROR_UNKNOWN
                val description = error?.description
                LogUtils.e(tag, "onReceivedError = code $code description $description")
                ToastUtils.showLong(R.string.combo_complain_open_error)
                val internalError = InternalError(NetWorkError(buildComplainUrl))
                Callback.onComplainFail(internalError)
                // Read by the onPageFinished call that follows this error.
                webViewLoadFailed = true
            }
        }
        // Loading is asynchronous, so this method returns before success or failure is reported
        // through the callbacks above.
        webView.loadUrl(buildComplainUrl)
    }

    /**
     * 构建投诉页面的 URL 字符串
     */
    private fun buildComplainUrl(ticket: String?, options: ComplainOptions): String {
        // Uri.Builder URL-encodes each value and appends it after any query already present in
        // complainUrl, in the fixed order shown.
        val uriBuilder = Uri.parse(complainUrl).buildUpon()
            .appendQueryParameter("game_id", gameId)
            .appendQueryParameter("ticket", ticket)
            .appendQueryParameter("target_type", options.targetType)
            .appendQueryParameter("target_id", options.targetId)
            .appendQueryParameter("target_name", options.targetName)
            .appendQueryParameter("lang", LanguageLocalization.getLanguageCode())

        // category is added only when it is non-null and non-empty, so an empty category leaves
        // the parameter out.
        if (!options.category.isNullOrEmpty()) {
            uriBuilder.appendQueryParameter("category", options.category)
        }
        return uriBuilder.build().toString()
    }
}
