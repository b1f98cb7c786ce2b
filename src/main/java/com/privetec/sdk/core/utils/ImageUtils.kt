package com.privetec.sdk.core.utils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas

object ImageUtils {
    /**
     * 截屏: draws the activity's decor view into a bitmap; null before layout or on failure.
     */
    fun screenshot(activity: Activity): Bitmap? {
        return try {
            val view = activity.window.decorView
            if (view.width == 0 || view.height == 0) return null
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            bitmap
        } catch (e: Exception) {
            printStackTrace { e }
            null
        }
    }
}
