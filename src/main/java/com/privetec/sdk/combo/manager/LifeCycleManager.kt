/*
 * The manager is itself an ILifeCycle, so the host calls it just as it would a single module, and
 * each hook fans out through forEachModule. Hooks return Unit and no results are gathered. If a
 * module throws, the loop stops and the modules after it in Module order miss that hook.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import com.privetec.sdk.combo.interfaces.ILifeCycle
import com.privetec.sdk.combo.model.Module
import java.util.EnumMap

/**
 * Forwards each host lifecycle hook to every loaded module that implements ILifeCycle, in Module
 * order. Before loadModules there are no modules and the hooks go nowhere.
 */
internal object LifeCycleManager : ILifeCycle {
    /**
     * Starts as an empty EnumMap. EnumMap iterates by Module ordinal, which is what gives the
     * Module order of calls.
     */
    private var lifeCycleMap: EnumMap<Module, ILifeCycle> = EnumMap(Module::class.java)

    /**
     * Replaces the map rather than merging, and keeps the caller's EnumMap itself, not a copy, so
     * later changes to that map are seen here.
     */
    internal fun loadModules(lifeCycleMap: EnumMap<Module, ILifeCycle>) {
        this.lifeCycleMap = lifeCycleMap
    }

    private inline fun forEachModule(action: (ILifeCycle) -> Unit) {
        lifeCycleMap.values.forEach(action)
    }

    /**
     * Application hooks come before any Activity, so a module gets them only if loadModules has
     * already run by then.
     */
    override fun onApplicationAttachBaseContext(base: Context) =
        forEachModule { it.onApplicationAttachBaseContext(base) }

    override fun onApplicationCreate(application: Application) =
        forEachModule { it.onApplicationCreate(application) }

    /**
     * savedInstanceState is null on a fresh start and set when Android recreates the Activity.
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) =
        forEachModule { it.onCreate(activity, savedInstanceState) }

    override fun onStart(activity: Activity) = forEachModule { it.onStart(activity) }

    override fun onRestart(activity: Activity) = forEachModule { it.onRestart(activity) }

    override fun onResume(activity: Activity) = forEachModule { it.onResume(activity) }

    override fun onPause(activity: Activity) = forEachModule { it.onPause(activity) }

    override fun onStop(activity: Activity) = forEachModule { it.onStop(activity) }

    override fun onDestroy(activity: Activity) = forEachModule { it.onDestroy(activity) }

    override fun onNewIntent(activity: Activity, intent: Intent?) =
        forEachModule { it.onNewIntent(activity, intent) }

    override fun onSaveInstanceState(activity: Activity, outState: Bundle) =
        forEachModule { it.onSaveInstanceState(activity, outState) }

    override fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle) =
        forEachModule { it.onRestoreInstanceState(activity, savedInstanceState) }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) =
        forEachModule { it.onConfigurationChanged(activity, newConfig) }

    /**
     * Every module receives every result whatever the requestCode, so each must pick out its own
     * requests.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        forEachModule { it.onActivityResult(activity, requestCode, resultCode, data) }

    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) = forEachModule { it.onRequestPermissionsResult(activity, requestCode, permissions, grantResults) }

    override fun onBackPressed(activity: Activity) = forEachModule { it.onBackPressed(activity) }

    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) =
        forEachModule { it.onWindowFocusChanged(activity, hasFocus) }

    override fun onKeyDown(activity: Activity, keyCode: Int, event: KeyEvent?) =
        forEachModule { it.onKeyDown(activity, keyCode, event) }
}
