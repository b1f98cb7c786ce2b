package com.privetec.sdk.core.view

import android.content.Context
import android.graphics.Color
import android.webkit.WebView

/**
 * A WebView whose background can be made transparent, so a page can float over the game.
 */
class TransparentWebView(context: Context) : WebView(context) {

    fun setTransparent(enable: Boolean) {
        setBackgroundColor(if (enable) Color.TRANSPARENT else Color.WHITE)
    }
}
