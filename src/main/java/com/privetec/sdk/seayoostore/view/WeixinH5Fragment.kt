/*
 * Shows a web payment page in a WebView and turns the result of a payment query into purchase
 * events on the Bus. The page is loaded with a Referer header taken from the fragment arguments.
 * Links with the weixin scheme are handed to the system as an intent, and every other link is
 * reloaded in place with the same header. Both the page's JavaScript callback and the close icon
 * start a query through the presenter, which answers through the view callbacks below. The
 * showDialogTip flag, set by whichever started the query, decides whether an unresolved query
 * shows a dialog and stays open, or reports and closes.
 */
package com.privetec.sdk.seayoostore.view

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.privetec.sdk.combo.model.PurchaseSuccessMessage
import com.privetec.sdk.combo.model.error.cause.operation.StoreError
import com.privetec.sdk.combo.utils.purchaseFail
import com.privetec.sdk.combo.utils.purchasePending
import com.privetec.sdk.combo.utils.purchaseSuccess
import com.privetec.sdk.combo.view.AlertDialog
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.ToastUtils
import com.privetec.sdk.core.utils.safelyShow
import com.privetec.sdk.core.utils.startSafeActivity
import com.privetec.sdk.seayoostore.R
import com.privetec.sdk.seayoostore.entiy.QueryPayment
import com.privetec.sdk.seayoostore.mvp.IWeixinH5MVP
import com.privetec.sdk.seayoostore.presenter.WeixinH5Presenter
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class WeixinH5Fragment : BaseFragment(), IWeixinH5MVP.View {
    private val model: StoreViewModel by activityViewModels()
    private lateinit var presenter: WeixinH5Presenter
    /**
     * Retries stop once queryOrderCount exceeds this, so with 1 the counter goes 0, 1, 2 and at
     * most two delayed re-queries follow the first query.
     */
    private val queryMaxCount = 1
    private var queryOrderCount = 0
    private var pendingDialog: AlertDialog? = null
    private var failDialog: AlertDialog? = null
    /**
     * True only for queries started by the page's JavaScript; then failures show a dialog and the
     * fragment stays open instead of reporting and finishing.
     */
    private var showDialogTip = false
    private val scope = MainScope()

    override fun initPresenter() {
        presenter = WeixinH5Presenter(this)
    }

    override fun initView(view: View) {
        // Resets the retry counter so that a recreated view starts a fresh sequence of retries.
        queryOrderCount = 0
        var url = ""
        var referer = ""
        // requireArguments throws IllegalStateException when no arguments were set; url and
        // referer then stay empty and the page load still goes ahead.
        try {
            url = requireArguments().getString("h5Url", "")
            referer = requireArguments().getString("referer", "")
        } catch (e: IllegalStateException) {
            LogUtils.e({ TAG }, {
                "WeixinH5Fragment: $e"
            })
        }

        val webView = view.findViewById<WebView>(R.id.weixin_fragment_web)
        val loadTip = view.findViewById<TextView>(R.id.weixin_fragment_load_tip)
        val iconClose = view.findViewById<ImageView>(R.id.weixin_fragment_iv_close)
        // Closing the page still queries the order, and with the flag cleared, any unresolved
        // result ends the purchase instead of showing a dialog.
        iconClose.setOnClickListener {
            showDialogTip = false
            queryPayment()
        }

        // The loading tip covers the web view until shouldOverrideUrlLoading handles a link that
        // is not a weixin link.
        loadTip.visibility = View.VISIBLE
        webView.visibility = View.INVISIBLE
        val additionalHttpHeaders = mapOf(Pair("Referer", referer))
        setupWebView(webView, url, additionalHttpHeaders)
        setupWebViewClient(webView, loadTip, additionalHttpHeaders)
    }

    override fun onQueryPaymentAgain() {
        // Gives up when the fragment is no longer active or the retry budget is spent, and resets
        // the counter for any later query.
        if (isActive(this).not() || queryOrderCount > queryMaxCount) {
            queryOrderCount = 0

            dismissProcessingDialog()

            dealPayFailure()
        } else {
            // Waits one second on the main scope before each re-query; the counter is raised only
            // after the query is sent.
            scope.launch {
                delay(1000)
                queryPayment()
                queryOrderCount++
            }
        }
    }

    /**
     * Called from the payment page's JavaScript when the payment is finished.
     */
    @JavascriptInterface
    fun onPayFinish() {
        // Marks this query as coming from the page, so an unresolved result shows a dialog instead
        // of closing the fragment.
        showDialogTip = true
        queryPayment()
    }

    /**
     * A query error is shown as a network error dialog for page-started queries, and is otherwise
     * reported with the presenter's code and message.
     */
    override fun onQueryPaymentFailure(code: String, msg: String) {
        if (showDialogTip) {
            showFailDialog()
        } else {
            onPayFailure(code, msg)
        }
    }

    /**
     * The retry budget is spent without a result, so the purchase is treated as pending, not
     * failed.
     */
    private fun dealPayFailure() {
        if (showDialogTip) {
            showPendingDialog()
        } else {
            onPayFailure(
                "pending",
                getStringById(R.string.combo_payment_result_not_found_text)
            )
        }
    }

    /**
     * Does nothing while the dialog is already showing or the fragment has no activity.
     */
    private fun showPendingDialog() {
        if (pendingDialog?.isShowing == true) {
            return
        }

        val activity = activity ?: return

        // The dialog is built once and cached, so repeated calls show the same instance.
        pendingDialog ?: buildAlertDialog(
            activity, getStringById(R.string.combo_payment_result_not_found_text)
        ).also { pendingDialog = it }
        pendingDialog?.safelyShow()
    }

    private fun showFailDialog() {
        if (failDialog?.isShowing == true) {
            return
        }

        val activity = activity ?: return

        failDialog ?: buildAlertDialog(
            activity, getStringById(R.string.combo_network_error)
        ).also { failDialog = it }
        failDialog?.safelyShow()
    }

    /**
     * The single acknowledge button is given a null action.
     */
    private fun buildAlertDialog(activity: Activity, contents: String): AlertDialog {
        return AlertDialog(activity)
            .setContentText(contents)
            .setLeftButtonText(
                R.color.privetec_payment_theme_color,
                getStringById(R.string.combo_acknowledge_button),
                null
            )
    }

    override fun onDestroy() {
        // A query still waiting out its delay must not run against a destroyed screen.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Reports the order id from the response and closes the payment screen.
     */
    override fun onQueryPaymentSuccess(result: QueryPayment.Response) {
        ToastUtils.show(R.string.combo_payment_successful_toast)
        Bus.purchaseSuccess(PurchaseSuccessMessage(result.orderId))
        finishAndExit()
    }

    /**
     * Wraps the code and message in a StoreError for the current order; the code "pending" goes
     * out as a pending purchase and any other code as a failure.
     */
    private fun onPayFailure(code: String, msg: String) {
        val order = model.order
        val error = StoreError(
            order, "privetec_store", code,
            msg
        ).convertInternalError()
        if ("pending" == code) {
            Bus.purchasePending(error)
        } else {
            Bus.purchaseFail(error)
        }
        finishAndExit()
    }

    private fun queryPayment() {
        // A missing order token is sent as an empty string rather than skipping the query.
        val orderToken = model.options?.orderToken ?: ""
        presenter.queryPayment(orderToken, "weixin_h5")
    }

    private fun setupWebView(
        webView: WebView,
        url: String,
        additionalHttpHeaders: Map<String, String>
    ) {
        webView.background = ColorDrawable(Color.WHITE)
        with(webView.settings) {
            @Suppress("SetJavaScriptEnabled")
            // 支持defaultTextEncodingName
            defaultTextEncodingName = "UTF-8"
            // 关闭缓存
            cacheMode = WebSettings.LOAD_NO_CACHE
            // 允许javascript
            javaScriptEnabled = true
            // 启用DOM存储
            domStorageEnabled = true
            // 允许使用宽视图
            useWideViewPort = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            // 默认不允许javaScript自行打开窗口，这里允许
            javaScriptCanOpenWindowsAutomatically = true
            // 默认分辨率过大,适应屏幕分辨率
            loadWithOverviewMode = true
            // 允许webview使用缩放的功能
            setSupportZoom(true)
            layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        }

        // Exposes this fragment to the page's scripts, which makes onPayFinish callable from
        // JavaScript.
        webView.addJavascriptInterface(this, "kingSoftInterface")

        webView.loadUrl(url, additionalHttpHeaders)
    }

    @Suppress("DEPRECATION")
    private fun setupWebViewClient(
        webView: WebView, loadTip: TextView, additionalHttpHeaders: Map<String, String>
    ) {
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()

                val uri = Uri.parse(url)
                // weixin links cannot be loaded by the WebView, so they are opened as an external
                // intent, and only while the fragment is still active.
                if ("weixin" == uri.scheme) {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    if (isActive(this@WeixinH5Fragment)) {
                        this@WeixinH5Fragment.activity?.startSafeActivity(intent)
                    }
                } else {
                    // Reloading by hand keeps the Referer header on every page the WebView
                    // navigates to.
                    loadTip.visibility = View.GONE
                    webView.visibility = View.VISIBLE

                    view.loadUrl(url, additionalHttpHeaders)
                }
                // Returning true in both branches stops the WebView from also loading the URL by
                // itself.
                return true
            }
        }
    }
}
