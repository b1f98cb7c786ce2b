/*
 * Validates share requests for the QQ and QZone scenes, turns them into Tencent SDK calls and
 * reports failures and results on the Bus. Each entry point checks in order: the scene, then the
 * content, then that QQ is installed and supports the scene. Only after all checks pass does it
 * build a Bundle and call shareToQQ, shareToQzone or publishToQzone. Checks stop at the first
 * failure, which is reported once. One Tencent instance is created lazily and kept in this object.
 * A single listener receives every SDK outcome, including results passed in through
 * onActivityResultData.
 */
package com.privetec.sdk.qq

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.privetec.sdk.combo.model.ShareScene
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.cause.UserCancelled
import com.privetec.sdk.combo.model.error.cause.operation.ShareError
import com.privetec.sdk.combo.model.share.ImageShareOptions
import com.privetec.sdk.combo.model.share.LinkShareOptions
import com.privetec.sdk.combo.model.share.TextShareOptions
import com.privetec.sdk.combo.model.share.VideoShareOptions
import com.privetec.sdk.combo.model.share.isContentsValid
import com.privetec.sdk.combo.model.share.isImageUrlValid
import com.privetec.sdk.combo.model.share.isLinkUrlValid
import com.privetec.sdk.combo.model.share.isVideoUrlValid
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.shareFail
import com.privetec.sdk.combo.utils.shareSuccess
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import com.tencent.tauth.DefaultUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

object ShareHelper {
    /**
     * Log tag that printLog passes to LogUtils.
     */
    const val tag = "QQ#"
    /**
     * Set by the first getTencentInstance call and reused by every later share.
     */
    private var mTencent: Tencent? = null

    private fun getTencentInstance(activity: Activity): Tencent? {
        if (mTencent == null) {
            // The permission flag is set just before the first instance is created.
            Tencent.setIsPermissionGranted(true)
            // The app id comes from GlobalParameters, and the provider authority is built from the
            // host package, e.g. com.example.app gives com.example.app.combo.qq.provider.
            mTencent = Tencent.createInstance(
                GlobalParameters.getStringValue(
                    "qq_app_id"
                ), activity.applicationContext,
                activity.packageName + ".combo.qq.provider"
            )

        }
        return mTencent
    }

    /**
     * Returns true only when QQ is installed and supports the scene. QQ uses the QQ check and any
     * other scene uses the QZone check. Failures are already reported here, so callers just stop.
     */
    private fun checkIsSupportShare(activity: Activity, shareScene: ShareScene): Boolean {
        if (!checkIsQQInstall(activity)) {
            return false
        }
        val isSupport = when (shareScene) {
            ShareScene.QQ -> Tencent.isSupportShareToQQ(activity)
            else -> Tencent.isSupportPushToQZone(activity)
        }
        if (!isSupport) {
            shareFail(
                ShareError(
                    ShareError.ErrorType.APP_VERSION_NOT_SUPPORT,
                    "qq",
                    null,
                    "QQ 版本不支持"
                )
            )
            return false
        }
        return true
    }

    /**
     * Also creates the Tencent instance on first use, so the getTencentInstance calls that follow
     * in the same request reuse it; a null instance counts as not installed.
     */
    private fun checkIsQQInstall(activity: Activity): Boolean {
        val tencent = getTencentInstance(activity)
        if (tencent == null || !tencent.isQQInstalled(activity)) {
            shareFail(
                ShareError(
                    ShareError.ErrorType.APP_NOT_INSTALL,
                    "qq",
                    null,
                    "QQ 未安装"
                )
            )
            return false
        }
        return true
    }

    /**
     * Accepts only QQ and QQ_QZONE. Null or any other scene is reported with the scene in the
     * message, e.g. a null scene gives scene:null.
     */
    private fun checkShareScene(shareScene: ShareScene?): Boolean {
        if (shareScene != ShareScene.QQ && shareScene != ShareScene.QQ_QZONE) {
            shareFail(
                ShareError(
                    ShareError.ErrorType.SCENE_NOT_SUPPORT,
                    "qq",
                    null,
                    "Scene 传入错误.scene:$shareScene"
                )
            )
            return false
        }
        return true
    }

    /**
     * 分享文本到QZone,实现是发布说说
     * @param activity 上下文
     */
    private fun publishTextToQZone(tencent: Tencent, activity: Activity, options: TextShareOptions) {
        val params = Bundle()
        params.putInt("req_type", 3)
        // getPublishText replaces null or blank text with the configured default text.
        params.putString("summary", getPublishText(options.text))
        tencent.publishToQzone(activity, params, qqShareListener)
    }

    /**
     * 分享图片到QZone,实现是发布说说
     */
    private fun publishImageToQZone(tencent: Tencent, activity: Activity, options: ImageShareOptions) {
        val params = Bundle()
        params.putInt("req_type", 3)
        // Unlike the text path, the text is passed as given, with no default-text fallback.
        params.putString("summary", options.text)
        // The single image URL is wrapped in a one-element list.
        params.putStringArrayList("imageUrl", arrayListOf(options.imageUrl))
        tencent.publishToQzone(activity, params, qqShareListener)
    }

    /**
     * 分享视频到QZone,实现是发布说说
     */
    private fun publishVideoToQZone(tencent: Tencent, activity: Activity, options: VideoShareOptions) {
        val params = Bundle()
        params.putInt("req_type", 4)
        // The video URL is passed under videoPath unchanged.
        params.putString("videoPath", options.videoUrl)
        tencent.publishToQzone(activity, params, qqShareListener)
    }

    /**
     * 调用腾讯sdk分享图片到QQ
     * @param activity 上下文
     * @param options 分享参数
     */
    private fun shareImageToQQ(tencent: Tencent, activity: Activity, options: ImageShareOptions) {
        val params = Bundle()
        params.putInt("req_type", 5)
        // The image URL goes under imageLocalUrl unchanged, with no text or title.
        params.putString("imageLocalUrl", options.imageUrl)
        tencent.shareToQQ(activity, params, qqShareListener)
    }

    private fun shareLinkToQQ(tencent: Tencent, activity: Activity, options: LinkShareOptions) {
        val params = Bundle()
        params.putInt("req_type", 1)
        // Falls back to the app label for a null or blank title such as "" or "  ".
        params.putString(
            "title",
            if (options.title.isNullOrBlank()) getAppName(activity) else options.title
        )
        // Blank link text falls back to the configured default, as in the text path.
        params.putString("summary", getPublishText(options.text))
        params.putString("targetUrl", options.linkUrl)
        params.putString("imageUrl", options.linkCoverUrl)
        tencent.shareToQQ(activity, params, qqShareListener)
    }

    private fun shareLinkToQZone(tencent: Tencent, activity: Activity, options: LinkShareOptions) {
        val params = Bundle()
        params.putInt("req_type", 1)
        params.putString(
            "title",
            if (options.title.isNullOrBlank()) getAppName(activity) else options.title
        )
        params.putString("summary", getPublishText(options.text))
        params.putString("targetUrl", options.linkUrl)
        // QZone takes the cover as a one-element list, while shareLinkToQQ passes a plain string.
        params.putStringArrayList("imageUrl", arrayListOf(options.linkCoverUrl))
        tencent.shareToQzone(activity, params, qqShareListener)
    }

    /**
     * Reads the label of the host package; it is used only when a link title is null or blank.
     */
    private fun getAppName(activity: Activity): String {
        val packageManager: PackageManager = activity.packageManager
        val applicationInfo = packageManager.getApplicationInfo(activity.packageName, 0)
        return packageManager.getApplicationLabel(applicationInfo).toString()
    }

    // Falls back to the configured default text when the text is null or blank
    private fun getPublishText(text: String?) = text.takeUnless { it.isNullOrBlank() }
        ?: GlobalParameters.getStringValue("qq_default_text")

    /**
     * One listener is shared by every SDK call and by onActivityResultData, and it turns SDK
     * callbacks into Bus events.
     */
    private val qqShareListener = object : DefaultUiListener() {

        override fun onCancel() {
            // A cancel is posted directly to the Bus as a UserCancelled error, not through
            // shareFail.
            Bus.shareFail(Errors.create(UserCancelled()))
        }

        // Any completion counts as success; the response is only logged.
        override fun onComplete(response: Any) {
            printLog("onComplete: + $response")
            Bus.shareSuccess()
        }

        override fun onError(e: UiError) {
            printLog("onError code:" + e.errorCode + ", msg:"
                    + e.errorMessage + ", detail:" + e.errorDetail)
            // Error code -5 maps to VIDEO_URL_ERROR and every other code to UNKNOWN_ERROR. The
            // message falls back to errorDetail when errorMessage is null.
            shareFail(
                ShareError(
                    if (e.errorCode == -5) ShareError.ErrorType.VIDEO_URL_ERROR else ShareError.ErrorType.UNKNOWN_ERROR,
                    "qq",
                    e.errorCode.toString(),
                    e.errorMessage ?: e.errorDetail
                )
            )
        }

        override fun onWarning(code: Int) {
            // Only warning -19 is logged. Other warnings are ignored and end the share with no Bus
            // event.
            if (code == -19) {
                printLog("onWarning: 请授权手Q访问分享的文件的读取权限!")
            }
        }
    }

    private fun shareFail(error: ShareError) {
        // The error is converted to its internal form before it is posted to the Bus.
        Bus.shareFail(error.convertInternalError())
    }

    private fun printLog(log: String) {
        // Tag and message are passed as lambdas rather than as built strings.
        LogUtils.d({
            tag
        }, {
            log
        })
    }

    fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?) {
        // QQ.onActivityResult calls this only for its two share request codes, so the shared
        // listener sees only those results.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener)
    }

    internal fun shareText(activity: Activity, options: TextShareOptions) {
        // Text can only be published to QZone, so the QQ scene is rejected before the content is
        // examined.
        if (!checkShareScene(options.scene)) return
        // QQ 只支持发布说说,不支持分享
        if (options.scene == ShareScene.QQ) {
            shareFail(
                ShareError(
                    ShareError.ErrorType.TYPE_NOT_SUPPORT,
                    "qq",
                    null,
                    "QQ 不支持文本分享"
                )
            )
            return
        }
        if (!options.isContentsValid()) {
            shareFail(
                ShareError(
                    ShareError.ErrorType.CONTENT_ERROR,
                    "qq",
                    null,
                    "分享内容不存在"
                )
            )
            return
        }
        // The QZone support check is used because QQ_QZONE is the only scene still possible here.
        if (checkIsSupportShare(activity, ShareScene.QQ_QZONE)) {
            getTencentInstance(activity)?.let {
                publishTextToQZone(it, activity, options)
            }
        }
    }

    internal fun shareImage(activity: Activity, options: ImageShareOptions) {
        // Image sharing works for both scenes, so unlike text and video there is no QQ rejection.
        if (!checkShareScene(options.scene)) return
        // A bad image URL is reported before any install check, so it is reported even when QQ is
        // missing.
        if (!options.isImageUrlValid()) {
            shareFail(
                ShareError(
                    ShareError.ErrorType.IMAGE_URL_ERROR,
                    "qq",
                    null,
                    "分享内容不存在"
                )
            )
            return
        }
        // The else branch can only be QQ_QZONE, because checkShareScene rejected everything else.
        when (options.scene) {
            ShareScene.QQ -> {
                if (checkIsSupportShare(activity, ShareScene.QQ)) {
                    getTencentInstance(activity)?.let {
                        shareImageToQQ(it, activity, options)
                    }
                }
            }
            else -> {
                if (checkIsSupportShare(activity, ShareScene.QQ_QZONE)) {
                    getTencentInstance(activity)?.let {
                        publishImageToQZone(it, activity, options)
                    }
                }
            }
        }

    }

    internal fun shareVideo(activity: Activity, options: VideoShareOptions) {
        if (!checkShareScene(options.scene)) return
        // QQ 只支持发布说说,不支持分享
        if (options.scene == ShareScene.QQ) {
            shareFail(
                ShareError(
                    ShareError.ErrorType.TYPE_NOT_SUPPORT,
                    "qq",
                    null,
                    "QQ 不支持视频分享"
                )
            )
            return
        }
        // The URL check runs after the scene checks, so a QQ request with a bad URL reports
        // TYPE_NOT_SUPPORT rather than a URL error.
        if (!options.isVideoUrlValid()) {
            shareFail(
                ShareError(
                    ShareError.ErrorType.VIDEO_URL_ERROR,
                    "qq",
                    null,
                    "分享链接不存在"
                )
            )
            return
        }
        // Video always goes to QZone, because the QQ scene was rejected above.
        if (checkIsSupportShare(activity, ShareScene.QQ_QZONE)) {
            getTencentInstance(activity)?.let {
                publishVideoToQZone(it, activity, options)
            }
        }
    }

    internal fun shareLink(activity: Activity, options: LinkShareOptions) {
        // Links work for both scenes; in either branch a blank title falls back to the app label.
        if (!checkShareScene(options.scene)) return
        if (!options.isLinkUrlValid()) {
            shareFail(
                ShareError(
                    ShareError.ErrorType.VIDEO_URL_ERROR,
                    "qq",
                    null,
                    "分享链接不存在"
                )
            )
            return
        }

        // As in shareImage, else covers only QQ_QZONE after checkShareScene.
        when (options.scene) {
            ShareScene.QQ -> {
                if (checkIsSupportShare(activity, ShareScene.QQ)) {
                    getTencentInstance(activity)?.let {
                        shareLinkToQQ(it, activity, options)
                    }
                }
            }
            else -> {
                if (checkIsSupportShare(activity, ShareScene.QQ_QZONE)) {
                    getTencentInstance(activity)?.let {
                        shareLinkToQZone(it, activity, options)
                    }
                }
            }
        }
    }
}
