/*
 * Hosts the announcements page in an activity that borrows its web view from AnnouncementsManager.
 * It listens on Bus from onCreate until onDestroy and closes itself without a transition when a
 * Closed event arrives. On each resume it clears the shared loading dialog.
 */
package com.privetec.sdk.combo.view

import android.graphics.Color
import android.os.Bundle
import com.privetec.sdk.combo.manager.AnnouncementsManager
import com.privetec.sdk.combo.model.AnnouncementsEvent
import com.privetec.sdk.combo.utils.GameOrientationUtil
import com.privetec.sdk.combo.utils.LoadingDialogUtil
import com.privetec.sdk.combo.view.web.BaseGameSupportWebActivity
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.view.TransparentWebView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

internal class AnnouncementsActivity : BaseGameSupportWebActivity() {
    private val tag = "AnnouncementsActivity"

    override val webView: TransparentWebView
        get() = AnnouncementsManager.webView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GameOrientationUtil.setRequestedOrientation(this)
        Bus.register(this)
        // A transparent background lets whatever lies below show through the page's transparent
        // areas.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
    }

    override fun onResume() {
        super.onResume()
        LogUtils.i(tag, "onResume")
        LoadingDialogUtil.dismiss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun closeAnnouncements(event: AnnouncementsEvent.Closed) {
        LogUtils.i(tag, "closeAnnouncements called")
        // Passing zero for both animations makes the close instant.
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        Bus.unregister(this)
    }
}
