/*
 * Forwards push setup, aliases and tags to every push module handed in by loadModules, and keeps
 * the last activity passed to setup as a weak reference for later updates. loadModules must run
 * before the other methods, since the lateinit map is otherwise unset and access throws. Aliases
 * and tags are sent only while the cached activity is still alive; otherwise they are dropped
 * silently.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity
import com.privetec.sdk.combo.interfaces.IPush
import com.privetec.sdk.combo.model.Module
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.parmeters.GlobalParameters
import java.lang.ref.WeakReference
import java.util.EnumMap

/**
 * Push 管理类
 */
object PushManager {
    private const val tag = "PushManager"
    private lateinit var pushMap: EnumMap<Module, IPush>
    private var cacheActivity: WeakReference<Activity>? = null

    /**
     * 加载第三方集成的 Push
     */
    internal fun loadModules(pushMap: EnumMap<Module, IPush>) {
        this.pushMap = pushMap
    }

    fun setup(activity: Activity, distro: String) {
        cacheActivity?.clear()
        cacheActivity = WeakReference(activity)
        pushMap.forEach { (_, push) ->
            push.setup(activity, distro)
        }
    }

    fun getDeviceToken(): String? {
        if (GlobalParameters.getBooleanValue("upush_android_enabled")) {
            // With the setting on, the token comes from the first module in the map's enum-key
            // order, or null when the map is empty.
            return pushMap.entries.firstOrNull()?.value?.deviceToken
        }
        return null
    }

    fun setPushData(user: User?) {
        setAliases(user?.upushAliases)
        setTags(user?.upushTags)
    }

    private fun setAliases(upushAliases: Map<String, String>?) {
        // Null or empty aliases send nothing to the modules.
        if (upushAliases.isNullOrEmpty()) return
        withActivity { activity ->
            pushMap.forEach { (_, push) ->
                push.setAliases(activity, upushAliases)
            }
        }
    }

    private fun setTags(tagArr: Array<String>?) {
        if (tagArr.isNullOrEmpty()) return
        withActivity { activity ->
            pushMap.forEach { (_, push) ->
                push.setTags(activity, tagArr)
            }
        }
    }

    private fun withActivity(activityAction: (Activity) -> Unit) {
        cacheActivity?.get()?.let(activityAction)
    }
}
