package com.privetec.sdk.example

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * The device's web engine as far as the SDK sees it: Robolectric's WebView loads nothing, so here a
 * loaded page reports started and finished to the WebViewClient, as a page that loads would, and
 * each script the SDK runs in the page is printed as one line "-- to the page: <script>".
 */
@Implements(WebView::class)
class PageLoadingWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        Handler(Looper.getMainLooper()).post {
            webViewClient?.onPageStarted(view, url, null)
            webViewClient?.onPageFinished(view, url)
        }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        println("-- to the page: $script")
    }
}
