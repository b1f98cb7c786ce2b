/*
 * LifeCycleManager implements this interface itself and relays each hook to every module that
 * implements it, so a module overrides only the hooks it needs and the rest stay no-ops. The two
 * Application hooks take no Activity, and the others take the game Activity first.
 */
package com.privetec.sdk.combo.interfaces

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent

/**
 * The host's Application and game Activity hooks, forwarded to the SDK and its modules. Every hook
 * does nothing unless overridden.
 */
interface ILifeCycle {
    fun onApplicationAttachBaseContext(base: Context) {}

    fun onApplicationCreate(application: Application) {}

    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

    fun onStart(activity: Activity) {}

    fun onRestart(activity: Activity) {}

    fun onResume(activity: Activity) {}

    fun onPause(activity: Activity) {}

    fun onStop(activity: Activity) {}

    fun onDestroy(activity: Activity) {}

    fun onNewIntent(activity: Activity, intent: Intent?) {}

    fun onSaveInstanceState(activity: Activity, outState: Bundle) {}

    fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle) {}

    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {}

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    /**
     * Mirrors the Activity callback's parameters, with permissions and grantResults at matching
     * indexes.
     */
    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {}

    fun onBackPressed(activity: Activity) {}

    fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {}

    /**
     * Returns nothing, so every module sees each key and none can mark it handled for the host.
     */
    fun onKeyDown(activity: Activity, keyCode: Int, event: KeyEvent?) {}
}
