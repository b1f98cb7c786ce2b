/*
 * Shares text, images, videos and links to WeChat, and posts a share success on resume when WeChat
 * sent no response. Each share method follows the same path. It returns silently if the options
 * target something else, then checks the content and reports a ShareError through shareFail. Next
 * it obtains an IWXAPI, and only if WeChat is installed hands the options to ShareUtils. The two
 * companion flags are state shared with onResume, which reads them and then clears them; no code
 * in this class sets either one to true.
 */
package com.privetec.sdk.weixin

import android.app.Activity
import com.privetec.sdk.combo.interfaces.ILifeCycle
import com.privetec.sdk.combo.interfaces.IShare
import com.privetec.sdk.combo.model.Feature
import com.privetec.sdk.combo.model.ShareTarget
import com.privetec.sdk.combo.model.error.cause.operation.ShareError
import com.privetec.sdk.combo.model.share.ImageShareOptions
import com.privetec.sdk.combo.model.share.LinkShareOptions
import com.privetec.sdk.combo.model.share.TextShareOptions
import com.privetec.sdk.combo.model.share.VideoShareOptions
import com.privetec.sdk.combo.model.share.isContentsValid
import com.privetec.sdk.combo.model.share.isImageUrlValid
import com.privetec.sdk.combo.model.share.isLinkUrlValid
import com.privetec.sdk.combo.model.share.isVideoUrlValid
import com.privetec.sdk.combo.utils.shareSuccess
import com.privetec.sdk.core.bus.Bus
import com.tencent.mm.opensdk.openapi.IWXAPI

/**
 * 微信分享实现类
 */
class Weixin : IShare, ILifeCycle {

    /**
     * Being in the companion, the flags are process-wide and shared by every Weixin instance
     * rather than held per object.
     */
    companion object {
        /**
         * 是否有点击微信分享
         */
        var clickShareWeixin = false

        /**
         * 是否有收到微信分享回调
         */
        var receiveShareResp = false
    }

    /**
     * 分享目标，微信
     */
    override fun getShareTarget(): ShareTarget = ShareTarget.WEIXIN

    /**
     * 判断功能是否支持
     * @param feature 功能类型
     * @return true 支持，false 不支持
     */
    override fun isFeatureAvailable(feature: Feature): Boolean {
        // Only Feature.SHARE returns true; every other feature is reported unsupported.
        return feature == Feature.SHARE
    }

    /**
     * 生命周期，onResume
     * 点击了微信分享但未收到回调时，按分享成功处理
     */
    override fun onResume(activity: Activity) {
        // Success is posted only for clicked=true and received=false; if there was no click, or a
        // response already arrived, nothing is posted here.
        if (clickShareWeixin && !receiveShareResp) {
            printLog("onResume:not receive weixin ShareResp")
            Bus.shareSuccess()
        } else {
            printLog("onResume:receive weixin ShareResp,do nothing")
        }
        // Both flags are cleared on every resume, whichever branch ran, so a later resume without
        // a new click posts nothing.
        clickShareWeixin = false
        receiveShareResp = false
    }

    /**
     * 分享文本
     */
    override fun shareText(activity: Activity, options: TextShareOptions) {
        // Options meant for another target end the call with neither success nor failure reported.
        if (!isCurrentTarget(options)) return

        if (!options.isContentsValid()) {
            shareFail(ShareError(ShareError.ErrorType.CONTENT_ERROR, "weixin", null, "分享内容不存在"))
            return
        }

        // If getWXApi yields null, the call ends without any result being reported.
        getWXApi(activity)?.let { wxApi ->
            checkWxAppInstallAndShare(wxApi) { wxApi ->
                with(ShareUtils) { wxApi.shareText(options) }
            }
        }
    }

    /**
     * 分享图片
     */
    override fun shareImage(activity: Activity, options: ImageShareOptions) {
        if (!isCurrentTarget(options)) return
        if (!options.isImageUrlValid()) {
            shareFail(ShareError(ShareError.ErrorType.IMAGE_URL_ERROR, "weixin", null, "分享内容不存在"))
            return
        }
        // Unlike the other share calls, the image path also passes the activity to ShareUtils.
        getWXApi(activity)?.let { wxApi ->
            checkWxAppInstallAndShare(wxApi) { wxApi ->
                with(ShareUtils) { wxApi.shareImage(activity, options) }
            }
        }
    }

    /**
     * 分享视频
     */
    override fun shareVideo(activity: Activity, options: VideoShareOptions) {
        if (!isCurrentTarget(options)) return
        if (!options.isVideoUrlValid() || !options.videoUrl.startsWith("http")) {
            shareFail(ShareError(ShareError.ErrorType.VIDEO_URL_ERROR, "weixin", null, "分享内容不存在"))
            return
        }
        getWXApi(activity)?.let { wxApi ->
            checkWxAppInstallAndShare(wxApi) { wxApi ->
                with(ShareUtils) { wxApi.shareVideo(options) }
            }
        }
    }

    /**
     * 分享链接
     */
    override fun shareLink(activity: Activity, options: LinkShareOptions) {
        if (!isCurrentTarget(options)) return
        if (!options.isLinkUrlValid()) {
            shareFail(ShareError(ShareError.ErrorType.VIDEO_URL_ERROR, "weixin", null, "分享链接不存在"))
            return
        }
        getWXApi(activity)?.let { wxApi ->
            checkWxAppInstallAndShare(wxApi) { wxApi ->
                with(ShareUtils) { wxApi.shareLink(options) }
            }
        }
    }

    /**
     * The share body runs only when WeChat is installed; otherwise APP_NOT_INSTALL is reported and
     * checkSuccess is never invoked.
     */
    private fun checkWxAppInstallAndShare(wxApi: IWXAPI, checkSuccess: (IWXAPI) -> Unit) {
        if (wxApi.isWXAppInstalled) {
            checkSuccess(wxApi)
        } else {
            shareFail(ShareError(ShareError.ErrorType.APP_NOT_INSTALL, "weixin", null, "微信未安装"))
        }
    }
}
