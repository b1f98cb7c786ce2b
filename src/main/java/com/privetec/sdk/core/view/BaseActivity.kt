/*
 * Base activity that hands its base context through LanguageLocalization.attach and applies
 * setFullScreen to the window after creation. It reapplies setFullScreen each time the window
 * regains focus. It also offers two helpers a subclass may call: one picks the display mode with
 * the highest refresh rate, and the other pads the content view by the display cutout's safe
 * insets.
 */
package com.privetec.sdk.core.view

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import com.privetec.sdk.core.utils.LanguageLocalization
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.setFullScreen

open class BaseActivity : AppCompatActivity() {
    private var tag = "BaseActivity"

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageLocalization.attach(newBase))
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        setFullScreen(this.window)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied only when focus returns, not when it is lost, so the window state is restored
        // each time the activity is back in front.
        if(hasFocus) {
            setFullScreen(this.window)
        }
    }

    @Suppress("DEPRECATION")
    protected fun setMaxRefreshRate() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //For API 30+
            val windowsManager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val modes = windowsManager.defaultDisplay.supportedModes
            for(mode in modes) {
                LogUtils.i(tag, "Mode = $mode")
            }
            // The mode with the largest refreshRate wins; for example, among 60 Hz and 120 Hz
            // modes the 120 Hz mode is chosen.
            val maxRefreshRateMode = modes.maxByOrNull {
                it.refreshRate
            } ?: modes[0]
            val preference = this.window.attributes
            preference.preferredDisplayModeId = maxRefreshRateMode.modeId
            LogUtils.i(tag, "maxRefreshRateMode = $maxRefreshRateMode")
            // Assigning the attributes back is what makes the window apply the new
            // preferredDisplayModeId.
            this.window.attributes = preference
        }
    }

    protected fun adjustContentViewForCutout() {
        //Adjust to cutout display area
        val view = this.findViewById<ViewGroup>(android.R.id.content)
        view?.let {
            // Padding changes only when insets report a cutout. The insets are returned
            // unconsumed, so children still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(it) { view, windowInsets ->
                windowInsets.displayCutout?.let { cutout ->
                    view.setPadding(
                        cutout.safeInsetLeft,
                        cutout.safeInsetTop,
                        cutout.safeInsetRight,
                        cutout.safeInsetBottom)
                }
                windowInsets
            }
        }
    }
}
