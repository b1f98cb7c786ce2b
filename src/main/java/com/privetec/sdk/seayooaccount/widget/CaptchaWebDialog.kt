package com.privetec.sdk.seayooaccount.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.FrameLayout
import com.privetec.sdk.seayooaccount.R

/**
 * Shows the shared captcha WebView over the login page. The page itself closes it (result or
 * close), so back and outside taps do not.
 */
class CaptchaWebDialog(context: Context) : Dialog(context) {

    private val container = FrameLayout(context)
    private var webView: WebView? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(container)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Moves the WebView into this dialog, taking it from the dialog that showed it before.
     */
    fun addWebView(webView: WebView): CaptchaWebDialog {
        (webView.parent as? ViewGroup)?.removeView(webView)
        container.removeAllViews()
        container.addView(
            webView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        this.webView = webView
        return this
    }

    override fun show() {
        super.show()
        val res = context.resources
        window?.setLayout(
            res.getDimensionPixelSize(R.dimen.privetec_account_captcha_dialog_width),
            res.getDimensionPixelSize(R.dimen.privetec_account_captcha_dialog_height)
        )
    }

    override fun dismiss() {
        webView?.let { container.removeView(it) }
        webView = null
        super.dismiss()
    }
}
