/*
 * Shows a web page whose address comes from the launching intent, with an optional bar for close,
 * refresh, back and forward, a progress bar, and an error page with a retry button. The
 * WebViewClient switches between the progress bar, page and error page and updates the back and
 * forward buttons. The WebChromeClient feeds the progress bar and launches a file picker, keeping
 * the page's callback in filePathCallback until onActivityResult answers it. Page script reaches
 * native code through the object named "combo", and JSCallback lets that code close the screen or
 * send a message back to the page.
 */
package com.privetec.sdk.combo.view

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.privetec.sdk.R
import com.privetec.sdk.SDK_VERSION
import com.privetec.sdk.combo.manager.ErrorTrackingManager
import com.privetec.sdk.combo.utils.GameOrientationUtil
import com.privetec.sdk.combo.utils.getVersionedModuleNames
import com.privetec.sdk.combo.view.web.JSInterface
import com.privetec.sdk.combo.view.web.JSInterfaceCallBack
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.extendIntoNotchArea
import com.privetec.sdk.core.utils.getSafeBooleanExtra
import com.privetec.sdk.core.utils.getSafeStringExtra
import com.privetec.sdk.core.utils.printStackTrace
import com.privetec.sdk.core.utils.startSafeActivityForResult
import com.privetec.sdk.core.view.BaseActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class WebContentActivity : BaseActivity() {
    /**
     * Log tag shared by the activity, its inner JSCallback and both WebView clients.
     */
    val tag: String = WebContentActivity::class.java.simpleName
    private lateinit var ivClose: ImageView
    private lateinit var progressBar: ProgressBar
    /**
     * Assigned in onCreate; JSCallback reads it, so it must not be used before onCreate has run.
     */
    lateinit var webView: WebView
    private lateinit var ivRefresh: ImageView
    private lateinit var ivGoBack: ImageView
    private lateinit var ivGoForward: ImageView
    private lateinit var rlNavigationBar: RelativeLayout
    private lateinit var errorLayout: View
    private lateinit var retryButton: Button
    /**
     * The page's pending file-chooser request: stored by onShowFileChooser, answered and cleared
     * by onActivityResult, so at most one is held at a time.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    companion object {
        const val URL = "url"
        const val ORIENTATION = "orientation"
        const val PORTRAIT = "portrait"
        const val LANDSCAPE = "landscape"
        const val SHOW_NAVIGATION_BAR = "SHOW_NAVIGATION_BAR"
        /**
         * Request code that onActivityResult matches to route picker results back to the page.
         */
        const val FILE_CHOOSER_RESULT_CODE = 1001
    }

    /**
     * Given to JSInterface; both methods post their work to the main thread with a new
     * CoroutineScope, because finish and evaluateJavascript act on the UI and the WebView.
     */
    inner class JSCallback : JSInterfaceCallBack {
        override fun close() {
            LogUtils.i(tag, "JSCallback close")
            CoroutineScope(Dispatchers.Main).launch {
                this@WebContentActivity.finish()
            }
        }

        override fun callBack(message: String) {
            LogUtils.i(tag, "jsCallBack message = $message")
            // Pass the message as a properly escaped JS string literal
            val callback = "window.handleComboCallback(${JSONObject.quote(message)})"
            CoroutineScope(Dispatchers.Main).launch {
                this@WebContentActivity.webView.evaluateJavascript(callback, null)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so it is applied when the window is built;
        // this only happens on API 26 exactly.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            LogUtils.i(tag, "Used Theme_ComboSDK_Android_O")
            setTheme(R.style.Theme_ComboSDK_Android_O)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.combo_activity_web_content)
        GameOrientationUtil.setRequestedOrientation(this)

        ivClose = findViewById(R.id.iv_close)
        progressBar = findViewById(R.id.progressBar)
        progressBar.visibility = View.GONE
        webView = findViewById(R.id.webView)
        ivRefresh = findViewById(R.id.iv_refresh)
        ivGoBack = findViewById(R.id.iv_back)
        ivGoForward = findViewById(R.id.iv_goto)
        rlNavigationBar = findViewById(R.id.rl_navigation_bar)
        errorLayout = findViewById(R.id.view_error_page)
        retryButton = findViewById(R.id.btn_retry)

        // Back and forward start disabled; onPageFinished enables them once history exists.
        ivGoBack.updateState(false)
        ivGoForward.updateState(false)

        // Clients, settings and the script interface are installed before the first loadUrl so
        // they apply to the first page.
        initWebView()
        extendIntoNotchArea(window)

        ivClose.setOnClickListener {
            finish()
        }
        ivRefresh.setOnClickListener {
            refreshPage()
        }

        ivGoBack.setOnClickListener {
            goBackPage()
        }
        ivGoForward.setOnClickListener {
            goForwardPage()
        }

        // Retry reloads the address from the intent, not the page that failed, and then shows the
        // WebView again in place of the error page.
        retryButton.setOnClickListener {
            loadUrl()
            errorLayout.visibility = View.GONE
            webView.visibility = View.VISIBLE
        }

        loadUrl()

        // The navigation bar is shown unless the intent explicitly passes false.
        val isShowNavigationBar = intent.getSafeBooleanExtra(SHOW_NAVIGATION_BAR, true)
        rlNavigationBar.visibility = if (isShowNavigationBar) View.VISIBLE else View.GONE
    }

    private fun refreshPage() {
        webView.reload()
    }

    private fun goBackPage() {
        if (webView.canGoBack()) {
            webView.goBack()
        }
    }

    private fun goForwardPage() {
        if (webView.canGoForward()) {
            webView.goForward()
        }
    }

    /**
     * Always reads the intent extra, so both the first load and each retry start from the same
     * address.
     */
    private fun loadUrl() {
        val url = intent.getSafeStringExtra(URL)
        webView.loadUrl(url)
    }

    private fun initWebView() {
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                LogUtils.i(tag, "request onReceivedSslError error =${error} ")
                // Certificate errors are left to the default handling, which cancels the load
                super.onReceivedSslError(view, handler, error)
            }

            // Each new load hides any earlier error page, so following a link after an error
            // brings the page back into view.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
                webView.visibility = View.VISIBLE
                errorLayout.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
                // History is checked after every finished load, so the arrows follow in-page
                // navigation as well as the buttons.
                ivGoBack.updateState(webView.canGoBack())
                ivGoForward.updateState(webView.canGoForward())
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                LogUtils.d(
                    tag,
                    "isForMainFrame = ${request?.isForMainFrame} \n requestUrl = ${request?.url} \n error = ${error?.errorCode}  ${error?.description} "
                )

                // Failures of sub-resources such as images or iframes are only logged; a null
                // request is handled like a main-frame failure.
                if (request != null && !request.isForMainFrame) {
                    LogUtils.i(tag, "SubFrame load error (ignorable): URL: ${request.url?.host}")
                    return
                }

                // 处理主框架的错误，显示错误页面
                webView.visibility = View.GONE
                errorLayout.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }
        }

        webView.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // newProgress runs from 0 to 100 and drives the bar directly.
                this@WebContentActivity.progressBar.progress = newProgress
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                LogUtils.d(
                    { this@WebContentActivity.tag },
                    { "onShowFileChooser" }
                )
                // Any earlier unanswered request is answered with null first, so the page is not
                // left waiting before the new callback replaces it.
                this@WebContentActivity.filePathCallback?.onReceiveValue(null)
                this@WebContentActivity.filePathCallback = null
                this@WebContentActivity.filePathCallback = filePathCallback
                // Returning true tells the WebView that this code will answer the callback; if
                // creating or starting the intent fails, the stored callback is dropped and the
                // call falls through to super, which returns false so the WebView handles the
                // request itself.
                if (fileChooserParams != null) {
                    try {
                        val fileChooserIntent = fileChooserParams.createIntent()
                        startSafeActivityForResult(
                            this@WebContentActivity,
                            fileChooserIntent,
                            FILE_CHOOSER_RESULT_CODE
                        )
                        LogUtils.d(
                            { this@WebContentActivity.tag },
                            { "file chooser started" }
                        )
                        return true
                    } catch (e: Exception) {
                        LogUtils.e(
                            { this@WebContentActivity.tag },
                            { "file chooser failed: ${e.message}" }
                        )
                        printStackTrace { e }
                        ErrorTrackingManager.captureException(e)
                        this@WebContentActivity.filePathCallback = null
                    }
                }
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            }
        }
        // Script, DOM storage and database storage are on so web apps that use them work; zoom is
        // off and wide viewport with overview mode fits the page to the screen width.
        webView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            domStorageEnabled = true
            allowFileAccess = true
            loadWithOverviewMode = true
            allowContentAccess = true
            builtInZoomControls = false
            setSupportZoom(false)
            useWideViewPort = true
            setSupportMultipleWindows(false)

            databaseEnabled = true
            // An https page cannot load any http sub-resource.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            // Example: the default agent followed by combo-sdk-android/ with SDK_VERSION and the
            // module list, so servers can recognise this SDK.
            userAgentString =
                "${userAgentString} combo-sdk-android/${SDK_VERSION} ${getVersionedModuleNames()}"
        }
        // The cookie manager is shared across the app, so these settings reach other WebViews in
        // the process as well.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        // Page script calls the methods of JSInterface through window.combo.
        webView.addJavascriptInterface(JSInterface(this, JSCallback()), "combo")
    }

    /**
     * Disabled views are drawn at half opacity and ignore clicks.
     */
    fun View.updateState(enable: Boolean) {
        this.isEnabled = enable
        this.alpha = if (enable) 1.0f else 0.5f
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtils.d(
            {
                tag
            },
            {
                "onActivityResult requestCode = $requestCode, resultCode = $resultCode"
            }
        )
        // parseResult returns null when the picker was cancelled or returned no data, which tells
        // the page nothing was chosen; the callback is then cleared so the next request starts
        // clean.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            val results =
                WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        }
    }
}
