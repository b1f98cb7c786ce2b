/*
 * Runs a web captcha inside one shared WebView shown in a dialog, and reports how it ends through
 * a CaptchaCallback. initWebView must run first: it creates the WebView and wires the page's
 * script bridge to JSCallback. loadCaptcha then builds the URL from the configured base, installs
 * a client that opens the dialog as soon as loading starts, and loads the page. Results, closes
 * and load failures of the captcha page all end in dismiss, which closes the dialog and replaces
 * the WebView. The callback and the dialog are single fields, so a new loadCaptcha replaces the
 * caller of the previous one.
 */
package com.privetec.sdk.seayooaccount.support

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.configureCookies
import com.privetec.sdk.combo.utils.configureSettings
import com.privetec.sdk.combo.view.web.JSInterface
import com.privetec.sdk.combo.view.web.JSInterfaceCallBack
import com.privetec.sdk.core.utils.LanguageLocalization
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.ToastUtils
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.utils.postDelayed
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.widget.CaptchaWebDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

object CaptchaManager {
    private const val TAG = "CaptchaManager"

    /**
     * Created only by initWebView; loadCaptcha, dismiss or JSCallback reading it before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView

    /**
     * Set by loadCaptcha and read by JSCallback; dismiss leaves it in place, so it keeps pointing
     * at the last caller.
     */
    private var callback: CaptchaCallback? = null

    /**
     * Non-null from the moment a captcha page starts loading until dismiss.
     */
    private var captchaWebDialog: CaptchaWebDialog? = null

    /**
     * Limits preloadCaptchaUrl to at most one load until setup sets this back to true.
     */
    private var isFirstLoadPage = true

    fun setup(context: Context) {
        isFirstLoadPage = true
    }

    fun preloadCaptchaUrl(context: Context) {
        if (!isFirstLoadPage) {
            return
        }

        // Loads the bare configured URL, without captcha parameters, in a separate WebView given
        // the same settings and cookies as the shared one.
        val captchaWebView = WebView(context)
        captchaWebView.configureSettings()
        captchaWebView.configureCookies()
        val captchaUrl = GlobalParameters.getStringValue("privetec_account_captcha_url")
        // The flag flips only after a network URL was loaded, so a missing or non-http
        // configuration lets a later call try again.
        if (URLUtil.isNetworkUrl(captchaUrl)) {
            captchaWebView.loadUrl(captchaUrl)
            LogUtils.i(TAG, "WebView Preload CaptchaUrl")
            isFirstLoadPage = false
        }
    }

    fun initWebView(context: Context) {
        webView = WebView(context)
        webView.configureSettings()
        webView.configureCookies()
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        // Exposes the bridge to page script under the name combo, and calls from the page arrive
        // in JSCallback with this context.
        webView.addJavascriptInterface(JSInterface(context, JSCallback(context)), "combo")
    }

    fun loadCaptcha(
        context: Context,
        captchaId: String,
        captchaProvider: String,
        captchaConfig: String,
        callback: CaptchaCallback,
    ) {
        val captchaUrl = getCaptchaUrl(captchaId, captchaProvider, captchaConfig)
        LogUtils.i(TAG, "Loading URL: $captchaUrl")
        // Stored for JSCallback; the client below uses the parameter directly instead.
        this.callback = callback
        webView.webViewClient = object : WebViewClient() {
            private var dialogShown = false

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                LogUtils.i(TAG, "onPageStarted url = $url")
                // The dialog is created and shown as soon as loading starts, before the page has
                // finished; only once per captcha, since a redirect starts the page again.
                if (dialogShown) return
                dialogShown = true
                captchaWebDialog = CaptchaWebDialog(context)
                    .addWebView(webView)
                captchaWebDialog?.show()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                LogUtils.i(TAG, "onPageFinished url = $url")
                // Notifies the caller on the main thread 100 ms after each finished page. Unlike
                // onPageStarted, there is no once-only guard, so several finished loads give
                // several calls.
                CoroutineScope(Dispatchers.Main).postDelayed(100) {
                    callback.onCaptchaWebDialogShow()
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                super.onReceivedError(view, request, error)
                LogUtils.e(TAG, "onReceivedError url = ${request?.url}, error = $error")
                val captchaUrl = GlobalParameters.getStringValue("privetec_account_captcha_url")
                // Only failures of requests under the configured captcha URL end the captcha;
                // other failed resources are just logged. Here the caller hears
                // onCaptchaWebDialogClose before dismiss, the reverse of the order in
                // JSCallback.close.
                if (request?.url.toString().contains(captchaUrl)) {
                    ToastUtils.show(getStringById(R.string.combo_network_error))
                    callback.onCaptchaWebDialogClose()
                    dismiss(context)
                }
            }
        }
        webView.loadUrl(captchaUrl)
    }

    private fun getCaptchaUrl(
        captchaId: String,
        captchaProvider: String,
        captchaConfig: String,
    ): String {
        val captchaUrl = GlobalParameters.getStringValue("privetec_account_captcha_url")
        val language = LanguageLocalization.getLanguageCode()
        // Appends the four values, URL-encoded, to the configured base. With base B, id 7,
        // provider p, config c and language en, the result is
        // B?captcha_id=7&captcha_provider=p&captcha_config=c&lang=en, joined with & instead when B
        // already has a query.
        val builder = Uri.parse(captchaUrl).buildUpon()
            .appendQueryParameter("captcha_id", captchaId)
            .appendQueryParameter("captcha_provider", captchaProvider)
            .appendQueryParameter("captcha_config", captchaConfig)
            .appendQueryParameter("lang", language)
        return builder.build().toString()
    }

    fun dismiss(context: Context) {
        // Touches the dialog and the WebView, so callers run it on the main thread.
        captchaWebDialog?.dismiss()
        captchaWebDialog = null
        // Swaps in a fresh WebView, destroying the previous one with its client and page.
        // loadCaptcha therefore sets its client again on every call.
        webView.destroy()
        initWebView(context)
    }

    /**
     * The caller of loadCaptcha gets onCaptchaResult when the page reports a result, and
     * onCaptchaWebDialogClose when the page closes or its own URL fails to load. It gets
     * onCaptchaWebDialogShow shortly after a page finishes.
     */
    interface CaptchaCallback {
        fun onCaptchaResult(captchaId: String, captchaResult: String)
        fun onCaptchaWebDialogClose()
        fun onCaptchaWebDialogShow()
    }

    class JSCallback(val context: Context) : JSInterfaceCallBack {

        /**
         * Hands the page's message back to its own window.handleComboCallback. JSONObject.quote
         * turns it into a quoted, escaped script string literal, and the launch moves the WebView
         * call onto the main thread.
         */
        override fun callBack(message: String) {
            LogUtils.i(TAG, "jsCallBack message = $message")
            CoroutineScope(Dispatchers.Main).launch {
                val script = "window.handleComboCallback(${JSONObject.quote(message)})"
                webView.evaluateJavascript(script, null)
            }
        }

        override fun captchaResult(captchaId: String, captchaResult: String) {
            LogUtils.i(TAG, "captchaResult captchaId = $captchaId captchaResult = $captchaResult")
            // The result goes out before dismiss, so the caller receives it while the dialog is
            // still open.
            CoroutineScope(Dispatchers.Main).launch {
                callback?.onCaptchaResult(captchaId, captchaResult)
                dismiss(context)
            }
        }

        override fun close() {
            LogUtils.i(TAG, "JSCallback close")
            // Dismisses first, so a fresh WebView is already in place by the time
            // onCaptchaWebDialogClose runs.
            CoroutineScope(Dispatchers.Main).launch {
                dismiss(context)
                callback?.onCaptchaWebDialogClose()
            }
        }
    }
}
