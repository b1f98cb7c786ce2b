/*
 * Keeps one device id per install, both in memory and through SharePreferenceUtils. It also tells
 * from the launch activity's manifest entry whether the game starts in portrait.
 */
package com.privetec.sdk.core.utils

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import java.util.UUID

object DeviceUtils {
    private const val KEY_DEVICE_ID = "combo_device_id"
    private var deviceId: String = ""

    /**
     * 初始化设备 id: the id is made once per install and kept in the SDK's preferences.
     */
    fun init(context: Context) {
        // Once loaded, later calls skip the preference read.
        if (deviceId.isNotEmpty()) return
        var id = SharePreferenceUtils.getString(KEY_DEVICE_ID, "", context.applicationContext)
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString()
            // The new UUID is stored so that later launches read it back instead of making another
            // one.
            SharePreferenceUtils.putStringSync(KEY_DEVICE_ID, id, context.applicationContext)
        }
        deviceId = id
    }

    fun getDeviceId(): String {
        if (deviceId.isEmpty()) {
            // Called before init, it initialises through the provider's context; while that
            // context is still null, the empty string is returned.
            ApplicationContextProvider.autoContext?.let { init(it) }
        }
        return deviceId
    }

    /**
     * 启动 activity 是否为竖屏: reads the screenOrientation the launch activity declares.
     */
    fun isLaunchActivityPortrait(activity: Activity): Boolean {
        val pm = activity.packageManager
        // With no launch intent, for example an app with no launcher activity, the answer is
        // false.
        val component = pm.getLaunchIntentForPackage(activity.packageName)?.component ?: return false
        // Only the four portrait constants count; unspecified, sensor and landscape values give
        // false.
        return when (pm.getActivityInfo(component, 0).screenOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> true
            else -> false
        }
    }
}
