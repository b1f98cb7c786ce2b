package com.privetec.sdk.combo.utils

import android.app.Activity
import android.content.pm.ActivityInfo

/**
 * Keeps the SDK's own screens in the game's orientation.
 */
object GameOrientationUtil {
    private var gameOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    /**
     * Remembers the orientation the game activity requested.
     */
    fun saveGameOrientation(activity: Activity) {
        gameOrientation = activity.requestedOrientation
    }

    /**
     * Gives an SDK activity the game's orientation.
     */
    fun setRequestedOrientation(activity: Activity) {
        if (activity.requestedOrientation != gameOrientation) {
            activity.requestedOrientation = gameOrientation
        }
    }
}
