/*
 * Adjusts a window's system bars and display-cutout handling through systemUiVisibility flags and
 * window attributes. The functions that accept a null window simply return when given one.
 */
package com.privetec.sdk.core.utils

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

/**
 * 全屏: hides the status and navigation bars in sticky immersive mode.
 */
@Suppress("DEPRECATION")
fun setFullScreen(window: Window) {
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    // The LAYOUT_ flags let content extend under where the bars were, so the layout does not jump
    // when they briefly reappear.
    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
}

/**
 * 隐藏导航栏
 */
@Suppress("DEPRECATION")
fun hideNavigationBar(window: Window?) {
    window ?: return
    // The flags are ORed in, so any visibility flags already set stay in place.
    window.decorView.systemUiVisibility = (window.decorView.systemUiVisibility
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
}

/**
 * 内容延伸到刘海区域 (API 28+)
 */
fun extendIntoNotchArea(window: Window?) {
    window ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val attributes = window.attributes
        // SHORT_EDGES lets content extend into the cutout along the short screen edges.
        attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        // Assigning the attributes back is what makes the window apply the changed mode.
        window.attributes = attributes
    }
}
