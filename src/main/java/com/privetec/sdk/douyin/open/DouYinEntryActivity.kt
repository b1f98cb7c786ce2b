/*
 * Receives the Douyin open SDK's callback after a share and turns it into a share result on the
 * Bus. onCreate builds a fresh API object bound to this activity and hands it the launching
 * intent, and the SDK then calls back onResp. Share and share-to-contact responses go through
 * dealRespCode, which also sets DouyinOpen.receiveShareResp so that the resume fallback in
 * DouyinOpen does not post a second result. The activity finishes after any response, whatever its
 * type.
 */
package com.privetec.sdk.douyin.open

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.ShareToContact
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.cause.UserCancelled
import com.privetec.sdk.combo.model.error.cause.operation.ShareError
import com.privetec.sdk.combo.utils.shareFail
import com.privetec.sdk.combo.utils.shareSuccess
import com.privetec.sdk.core.bus.Bus

/**
 * 抖音回调activity
 */
internal class DouYinEntryActivity : AppCompatActivity(), IApiEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initDouyin must run first because it replaces the shared douYinOpenApi with one created
        // from this activity; handleIntent is skipped if that is still null.
        initDouyin(this)
        douYinOpenApi?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        printLog("onReq call")
    }

    override fun onErrorIntent(intent: Intent) {
        printLog("onErrorIntent call")
    }

    override fun onResp(resp: BaseResp) {
        if (resp is Share.Response) {
            printLog("errorCode=${resp.errorCode} subErrorCode=${resp.subErrorCode} errorMsg=${resp.errorMsg}")
            // Share responses are judged by subErrorCode and contact shares by errorCode, and both
            // are read against the same code table in dealRespCode.
            dealRespCode(resp.subErrorCode, resp.errorMsg)
        } else if (resp is ShareToContact.Response) {
            printLog("errorCode=${resp.errorCode} errorMsg=${resp.errorMsg}")
            dealRespCode(resp.errorCode, resp.errorMsg)
        }
        //关闭activity
        finish()
    }

    // 抖音返回的错误码：成功、用户取消、无权限，其余按未知错误处理
    private fun dealRespCode(code: Int, msg: String) {
        DouyinOpen.receiveShareResp = true
        when (code) {
            0, 20000 -> Bus.shareSuccess()
            -2, 20013, 20004 -> Bus.shareFail(Errors.create(UserCancelled()))
            -4, 20003 ->
                shareFail(
                    ShareError(
                        ShareError.ErrorType.SHARE_NO_PERMISSION,
                        "douyin_open",
                        null,
                        msg,
                        null
                    )
                )
            else ->
                shareFail(
                    ShareError(
                        ShareError.ErrorType.UNKNOWN_ERROR,
                        "douyin_open",
                        null,
                        msg,
                        null
                    )
                )
        }
    }
}
