package com.privetec.sdk.combo.utils

import android.webkit.WebView
import com.privetec.sdk.combo.model.AnnouncementsEvent
import com.privetec.sdk.combo.view.web.JSInterfaceCallBack
import com.privetec.sdk.core.bus.Bus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Answers the page commands of the SDK's web overlays (announcements, complaint, gift code).
 * close posts AnnouncementsEvent.Closed, which the overlay activity closes on, then runs
 * closeAction.
 */
internal class JSCallback(private val webView: WebView, private val closeAction: () -> Unit) : JSInterfaceCallBack {

    override fun close() {
        CoroutineScope(Dispatchers.Main).launch {
            Bus.post(AnnouncementsEvent.Closed)
            closeAction()
        }
    }

    override fun callBack(message: String) {
        // The message goes to the page as an escaped JS string literal.
        val callback = "window.handleComboCallback(${JSONObject.quote(message)})"
        CoroutineScope(Dispatchers.Main).launch {
            webView.evaluateJavascript(callback, null)
        }
    }
}
