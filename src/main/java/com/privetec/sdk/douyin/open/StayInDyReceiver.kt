/*
 * Receives Douyin's "stay in Douyin" broadcasts after an IM or share action. It sets
 * DouyinOpen.receiveShareResp and reports success through Bus.shareSuccess.
 */
package com.privetec.sdk.douyin.open

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.privetec.sdk.combo.utils.shareSuccess
import com.privetec.sdk.core.bus.Bus

class StayInDyReceiver : BroadcastReceiver() {
    companion object {
        const val IM_ACTION = "com.aweme.opensdk.action.stay.in.dy.im"
        const val SHARE_ACTION = "com.aweme.opensdk.action.stay.in.dy"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any other action is ignored.
        when (intent?.action) {
            IM_ACTION, SHARE_ACTION -> {
                printLog("分享成功，留在抖音")
                DouyinOpen.receiveShareResp = true
                Bus.shareSuccess()
            }
        }
    }
}
