/*
 * Extension helpers that prepare a WebView for web content. The settings enable JavaScript,
 * storage and file access and tag the user agent, cookies including third-party ones are accepted,
 * and a bridge object is exposed to page scripts.
 */
package com.privetec.sdk.combo.utils

import android.app.Activity
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import com.privetec.sdk.SDK_VERSION
import com.privetec.sdk.combo.view.web.JSInterface

internal fun WebView.configureSettings() {
    settings.apply {
        javaScriptEnabled = true
        javaScriptCanOpenWindowsAutomatically = true
        mediaPlaybackRequiresUserGesture = false
        useWideViewPort = true
        loadWithOverviewMode = true
        setSupportZoom(true)
        builtInZoomControls = true
        displayZoomControls = false
        domStorageEnabled = true
        allowFileAccess = true
        loadWithOverviewMode = true
        allowContentAccess = true
        // Later assignments win, so zoom ends up off even though it was enabled above.
        builtInZoomControls = false
        setSupportZoom(false)
        useWideViewPort = true
        setSupportMultipleWindows(false)
        databaseEnabled = true
        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        userAgentString = "$userAgentString combo-sdk-android/$SDK_VERSION $versionedModuleNames"
    }
}

internal fun WebView.configureCookies() {
    val cookieManager = CookieManager.getInstance()
    cookieManager.setAcceptCookie(true)
    cookieManager.setAcceptThirdPartyCookies(this, true)
}

internal fun WebView.setupJavaScriptInterface(activity: Activity, closeAction: () -> Unit) {
    val jsCallback = JSCallback(this, closeAction)
    // Page scripts reach the bridge as window.combo, and it becomes visible only in pages loaded
    // after this call.
    addJavascriptInterface(JSInterface(activity, jsCallback), "combo")
}
