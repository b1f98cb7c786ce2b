package com.privetec.sdk.combo.interfaces

import android.app.Activity

/**
 * A push module.
 */
interface IPush {
    /**
     * The push device token, null until the push service has registered.
     */
    val deviceToken: String?

    fun setup(activity: Activity, distro: String)

    fun setAliases(activity: Activity, aliases: Map<String, String>)

    fun setTags(activity: Activity, tags: Array<String>)
}
