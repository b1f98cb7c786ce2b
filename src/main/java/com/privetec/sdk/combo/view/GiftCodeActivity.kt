/*
 * Hosts the WebView that GiftCodeManager owns, fetching it from the manager on every access.
 * onCreate registers on the Bus and strips the view's background and scroll bars. A Closed event
 * on the main thread finishes the activity without animation, and onDestroy removes it from the
 * Bus.
 */
package com.privetec.sdk.combo.view

import android.graphics.Color
import android.os.Bundle
import android.webkit.WebView
import com.privetec.sdk.combo.manager.GiftCodeManager
import com.privetec.sdk.combo.model.AnnouncementsEvent
import com.privetec.sdk.combo.utils.GameOrientationUtil
import com.privetec.sdk.combo.utils.LoadingDialogUtil
import com.privetec.sdk.combo.view.web.BaseGameSupportWebActivity
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shows the page GiftCodeManager has already loaded; the page's close command closes it.
 */
internal class GiftCodeActivity : BaseGameSupportWebActivity() {
    private val tag = "GiftCodeActivity"

    override val webView: WebView
        get() = GiftCodeManager.webView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GameOrientationUtil.setRequestedOrientation(this)
        Bus.register(this)
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
    }

    override fun onResume() {
        super.onResume()
        LogUtils.i(tag, "onResume")
        // A loading dialog left over from before this screen appeared is dismissed when it
        // resumes.
        LoadingDialogUtil.dismiss()
    }

    /**
     * This listens to the same event type as ComplainActivity, so one Closed event closes every
     * registered page activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun closeGiftCode(event: AnnouncementsEvent.Closed) {
        LogUtils.i(tag, "closeGiftCode called")
        finish()
        // Both animations are set to zero right after finish(), so the activity closes instantly.
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        Bus.unregister(this)
    }
}
