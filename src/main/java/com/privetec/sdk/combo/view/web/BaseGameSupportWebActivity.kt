/*
 * Hosts a WebView supplied by a subclass inside a container and sizes it as a percentage of the
 * screen, taken from the launching intent. onCreate reads the extras, sizes the WebView, then
 * moves it into the container after detaching it from any earlier parent. Activity transitions are
 * turned off on resume and on stop.
 */
package com.privetec.sdk.combo.view.web

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.RelativeLayout
import com.privetec.sdk.R
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.extendIntoNotchArea
import com.privetec.sdk.core.view.BaseActivity

internal abstract class BaseGameSupportWebActivity : BaseActivity() {
    private var tag = "BaseGameWebActivity"
    private lateinit var webViewContainer: RelativeLayout
    private var url: String? = null
    /**
     * Percent of screen width; 70 is used when the extra is absent.
     */
    private var widthRatio: Int = 70
    private var heightRatio: Int = 90

    /**
     * Subclasses provide the WebView, and it may already be attached elsewhere, which is why
     * onCreate detaches it first.
     */
    abstract val webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.combo_game_support_web_layout)
        intent?.let {
            url = it.getStringExtra("url") ?: ""
            widthRatio = it.getIntExtra("widthRatio", 70)
            heightRatio = it.getIntExtra("heightRatio", 90)
        }
        window?.let { extendIntoNotchArea(it) }
        webViewContainer = findViewById(R.id.webViewContainer)
        adjustWebViewSize(widthRatio, heightRatio)
        // 将 WebView 添加到指定容器
        val webView = this.webView
        // A View can have only one parent, and addView throws if the WebView is still attached to
        // another one.
        webView.parent?.let { parent ->
            val parentView = parent as? ViewGroup
            parentView?.removeView(webView)
        }
        webViewContainer.addView(webView)
    }

    /**
     * 动态调整 WebView 的尺寸
     */
    private fun adjustWebViewSize(widthRatio: Int, heightRatio: Int) {
        LogUtils.i(tag, "widthRatio = $widthRatio heightRatio = $heightRatio")
        val displayMetrics = DisplayMetrics()
        val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        // If either ratio is 0, both fall back to 70% by 90%. Otherwise each ratio outside 1..100
        // falls back on its own, so width 150 with height 50 gives scales of 0.7 and 0.5.
        val (widthScale, heightScale) = if (widthRatio == 0 || heightRatio == 0)
            0.7 to 0.9
        else {
            val heightScale = if (heightRatio in 1..100)
                heightRatio / 100.0
            else 0.9
            val widthScale = if (widthRatio in 1..100)
                widthRatio / 100.0
            else 0.7
            widthScale to heightScale
        }
        // A ratio of exactly 100 becomes MATCH_PARENT. Otherwise a 1920 px wide screen at 70 gives
        // 1344 px, and the result is never below 1 px.
        val width = if (widthScale == 1.0)
            ViewGroup.LayoutParams.MATCH_PARENT
        else (screenWidth * widthScale).toInt().coerceAtLeast(1)
        val height = if (heightScale == 1.0)
            ViewGroup.LayoutParams.MATCH_PARENT
        else (screenHeight * heightScale).toInt().coerceAtLeast(1)
        val params = RelativeLayout.LayoutParams(width, height)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        webView.layoutParams = params
    }

    override fun onResume() {
        super.onResume()
        setMaxRefreshRate()
        // Passing 0 for both animations shows the activity without a transition.
        overridePendingTransition(0, 0)
    }

    override fun onStop() {
        super.onStop()
        overridePendingTransition(0, 0)
    }

}
