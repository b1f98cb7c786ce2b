/*
 * Receives the callbacks that WeChat sends back to the app. Both a fresh launch and a reused
 * instance pass their intent to the shared WeChat API, which then calls onReq or onResp. For share
 * responses, it marks Weixin.receiveShareResp and reports either success or a ShareError. Other
 * response types are only logged.
 */
package com.privetec.sdk.weixin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.privetec.sdk.combo.model.error.cause.operation.ShareError
import com.privetec.sdk.combo.utils.shareSuccess
import com.privetec.sdk.core.bus.Bus
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class ComboWXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If getWXApi yields null, nothing is handled, so onResp and its finish() never run.
        getWXApi(this)?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls return this one rather than the
        // launch intent.
        setIntent(intent)

        getWXApi(this)?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        printLog("onReq called.")
    }

    override fun onResp(resp: BaseResp?) {
        printLog("onResp called.")
        resp?.let { response ->
            if (response.type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                // Set before checking errCode, so both successful and failed shares count as a
                // received response.
                Weixin.receiveShareResp = true
                if (response.errCode == BaseResp.ErrCode.ERR_OK) {
                    Bus.shareSuccess()
                } else {
                    ShareError(
                        ShareError.ErrorType.UNKNOWN_ERROR,
                        "weixin",
                        message = "weixin share fail.errCode:${response.errCode},errStr:${response.errStr}"
                    ).let {
                        shareFail(it)
                    }
                }
            } else {
                printLog("type:${response.type} called.")
            }
        }

        // Runs after every onResp call, including a null response or a non-share type.
        finish()
    }
}
