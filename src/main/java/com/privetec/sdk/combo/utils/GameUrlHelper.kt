/*
 * Opens a game's legal pages or fangchenmi page in WebContentActivity, looking up the URL in a map
 * keyed by GameUrl.
 */
package com.privetec.sdk.combo.utils

import android.app.Activity

import com.privetec.sdk.combo.model.GameUrl
import com.privetec.sdk.combo.parmeters.GlobalParameters

internal object GameUrlHelper {

    /**
     * The values are read from GlobalParameters once, when the object is first used, and are not
     * read again afterwards.
     */
    private val urls = mapOf(
        GameUrl.USER_AGREEMENT to GlobalParameters.getStringValue("game_url_user_agreement"),
        GameUrl.PRIVACY_POLICY to GlobalParameters.getStringValue("game_url_privacy_policy"),
        GameUrl.PRIVACY_CHILDREN to GlobalParameters.getStringValue("game_url_privacy_children"),
        GameUrl.THIRD_PARTY to GlobalParameters.getStringValue("game_url_third_party"),
        GameUrl.FANGCHENMI to GlobalParameters.getStringValue("game_url_fangchenmi"),
    )

    /**
     * 打开游戏展示的相关页面
     * @param activity activity
     * @param url 相关页面
     */
    fun openGameUrl(activity: Activity, url: GameUrl) {
        // A GameUrl with no entry falls back to an empty string, which is still passed on as the
        // URL.
        activity.startWebContentActivity(urls[url].orEmpty())
    }
}
