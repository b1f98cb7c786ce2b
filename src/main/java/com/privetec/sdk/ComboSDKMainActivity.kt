/*
 * Forwards each lifecycle, result, permission, focus and key callback of the game's Unity activity
 * to Combo, passing this activity and the same arguments it received. Most hooks run the
 * superclass first and Combo after it, so the SDK sees the activity already in its new state.
 * onDestroy, onBackPressed and onKeyDown instead call Combo first. The flag isKeepRenderingOnPause
 * changes only onPause.
 */
package com.privetec.sdk

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import com.privetec.sdk.combo.Combo
import com.unity3d.player.UnityPlayerActivity

/**
 * The Unity game's main activity: it hands every lifecycle hook to the SDK. The wrapper sets
 * isKeepRenderingOnPause before opening SDK screens, so the game keeps rendering behind them.
 */
open class ComboSDKMainActivity : UnityPlayerActivity() {

    @JvmField
    var isKeepRenderingOnPause = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Combo.onCreate(this, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        Combo.onStart(this)
    }

    override fun onRestart() {
        super.onRestart()
        Combo.onRestart(this)
    }

    override fun onResume() {
        super.onResume()
        Combo.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        if (isKeepRenderingOnPause) {
            // This runs after super.onPause, so whatever the superclass does to the player on
            // pause is followed by a resume while the flag is set.
            mUnityPlayer.resume()
        }
        Combo.onPause(this)
    }

    override fun onStop() {
        super.onStop()
        Combo.onStop(this)
    }

    override fun onDestroy() {
        // Combo runs before super.onDestroy, so the SDK still sees the activity before the
        // superclass tears it down.
        Combo.onDestroy(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Combo.onNewIntent(this, intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Combo.onSaveInstanceState(this, outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Combo.onRestoreInstanceState(this, savedInstanceState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Combo.onConfigurationChanged(this, newConfig)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Combo.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Combo.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The SDK sees the back press before super.onBackPressed handles it.
        Combo.onBackPressed(this)
        super.onBackPressed()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Combo.onWindowFocusChanged(this, hasFocus)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Combo sees every key, but the returned handled state comes only from super.onKeyDown.
        Combo.onKeyDown(this, keyCode, event)
        return super.onKeyDown(keyCode, event)
    }
}
