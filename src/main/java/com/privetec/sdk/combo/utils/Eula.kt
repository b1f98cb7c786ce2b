/*
 * Decides whether to show the game's EULA and stores the user's choice in shared preferences. The
 * EULA counts as configured only when game_eula_content is non-empty; when it is not configured,
 * isAgree is true and isShow is false. Once isClickAgreeBtn is set, isShow returns false for the
 * rest of the process. Otherwise isShow returns true when the configured game_eula_date differs
 * from the stored one or when agreement is missing.
 */
package com.privetec.sdk.combo.utils

import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.SharePreferenceUtils
import com.privetec.sdk.core.utils.isAgreeGameEula

internal object Eula {

    private const val TAG = "Eula"

    /**
     * This flag lives only in memory, so it resets to false in a new process; only the agreement
     * flag is persisted.
     */
    var isClickAgreeBtn = false
        private set

    fun setClickAgreeBtn(clicked: Boolean) {
        isClickAgreeBtn = clicked
    }

    /**
     * 用户是否同意游戏隐私政策
     */
    val isAgree: Boolean
        get() {
            if (!hasGameEula()) {
                LogUtils.i(TAG, "The game Eula is not configured")
                return true
            }
            return SharePreferenceUtils.isAgreeGameEula
        }

    /**
     * 是否需要显示游戏隐私政策
     */
    val isShow: Boolean
        get() {
            if (!hasGameEula()) {
                LogUtils.i(TAG, "The game Eula is not configured")
                return false
            }
            if (isClickAgreeBtn) {
                LogUtils.i(TAG, "User clicked agree button")
                return false
            }
            // The date check runs first and has side effects. On a change it clears the stored
            // agreement and saves the new date, and || then skips isAgree, so the call returns
            // true. The next call finds matching dates and falls back to !isAgree.
            return checkGameEulaDateUpdated() || !isAgree
        }

    /**
     * 获取游戏隐私政策内容
     */
    val content: String
        get() = GlobalParameters.getStringValue("game_eula_content")

    /**
     * 获取游戏隐私政策标题
     */
    val title: String
        get() = GlobalParameters.getStringValue("game_eula_title")

    /**
     * 同意游戏隐私政策
     */
    fun agree() {
        SharePreferenceUtils.putBoolean("is_agree_game_eula", true)
    }

    /**
     * 拒绝游戏隐私政策
     */
    fun refuse() {
        SharePreferenceUtils.putBoolean("is_agree_game_eula", false)
    }

    /**
     * 检查游戏是否配置了隐私政策
     */
    private fun hasGameEula(): Boolean {
        return GlobalParameters.getStringValue("game_eula_content").isNotEmpty()
    }

    /**
     * 检查游戏隐私政策更新时间是否变更
     * 如果游戏隐私政策更新时间变更，是否同意游戏隐私政策标志置为false
     */
    private fun checkGameEulaDateUpdated(): Boolean {
        val gameEulaDate =
            GlobalParameters.getStringValue("game_eula_date")
        val originalGameEulaDate =
            SharePreferenceUtils.getString("game_eula_date", "")

        LogUtils.i(
            TAG,
            "gameEulaDate = $gameEulaDate originalGameEulaDate = $originalGameEulaDate"
        )
        // On first run the stored date is empty, so any non-empty configured date counts as an
        // update. The date is written synchronously before the agreement flag is reset.
        if (gameEulaDate != originalGameEulaDate) {
            LogUtils.i(TAG, "gameEulaDate != originalGameEulaDate")
            // 隐私政策更新了，return true
            SharePreferenceUtils.putStringSync("game_eula_date", gameEulaDate)
            // 隐私政策更新了，是否同意游戏隐私政策置为false
            SharePreferenceUtils.putBoolean("is_agree_game_eula", false)
            return true
        } else {
            return false
        }
    }
}
