package com.privetec.sdk.weixin

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.privetec.sdk.combo.model.error.cause.operation.ShareError
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.shareFail
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * The app id is read from GlobalParameters on every access, never cached.
 */
private val wxAppID: String
    get() = GlobalParameters.getStringValue("weixin_app_id")
private var openApi: IWXAPI? = null

internal fun getWXApi(activity: Activity): IWXAPI? {
    // The API and its refresh receiver are created once per process. Later callers reuse them, and
    // the receiver is registered on the application, not on the first activity passed in.
    if (openApi === null) {
        openApi = WXAPIFactory.createWXAPI(activity, wxAppID, true)
        openApi?.registerApp(wxAppID)

        // Re-register the app whenever WeChat asks for a refresh
        val filter = IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Registers again using the app id as it is read at the moment of the broadcast.
                openApi?.registerApp(wxAppID)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Sent by WeChat, another app: Android 14 requires saying so
            activity.applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else activity.applicationContext.registerReceiver(receiver, filter)
    }
    return openApi
}

private const val tag: String = "Weixin#"

internal fun shareFail(error: ShareError) {
    Bus.shareFail(error.convertInternalError())
}

internal fun printLog(log: String) {
    LogUtils.d({ tag }, { log })
}
