/*
 * Routes share requests for ShareTarget.AGORA into the XHS share SDK and reports the outcomes on
 * Bus. Each share method first ignores requests aimed at another target. shareImage and shareVideo
 * then check the installed app with checkXhsAppVersionSupport and validate the file path. Next
 * they call initAgoraAndShare, which registers the SDK once and then runs the note-building block
 * it is given. Share results arrive later through the XhsShareCallback methods on this instance,
 * which turn them into Bus success or failure events. Text and link requests for this target fail
 * with TYPE_NOT_SUPPORT.
 */
package com.privetec.sdk.agora

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.privetec.sdk.combo.interfaces.ILifeCycle
import com.privetec.sdk.combo.interfaces.IShare
import com.privetec.sdk.combo.model.Feature
import com.privetec.sdk.combo.model.ShareTarget
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.cause.UserCancelled
import com.privetec.sdk.combo.model.error.cause.operation.ShareError
import com.privetec.sdk.combo.model.share.ImageShareOptions
import com.privetec.sdk.combo.model.share.LinkShareOptions
import com.privetec.sdk.combo.model.share.TextShareOptions
import com.privetec.sdk.combo.model.share.VideoShareOptions
import com.privetec.sdk.combo.model.share.isImageUrlValid
import com.privetec.sdk.combo.model.share.isVideoUrlValid
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.shareFail
import com.privetec.sdk.combo.utils.shareSuccess
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import com.xingin.xhssharesdk.XhsShareSdkTools
import com.xingin.xhssharesdk.callback.XhsShareCallback
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback
import com.xingin.xhssharesdk.core.XhsShareSdk
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig
import com.xingin.xhssharesdk.model.sharedata.XhsImageInfo
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean
import com.xingin.xhssharesdk.model.sharedata.XhsNote
import com.xingin.xhssharesdk.model.sharedata.XhsVideoInfo
import com.xingin.xhssharesdk.model.sharedata.XhsVideoResourceBean
import java.io.File

/**
 * 小红书 Android 端的实现类
 */
class Agora : IShare, XhsShareCallback, ILifeCycle {
    val tag = "Agora#"
    /**
     * A getter with no backing field, so GlobalParameters is read again on each access and a
     * changed key is picked up by the next registration.
     */
    private val agoraAppKey: String
        get() = GlobalParameters.getStringValue("agora_android_app_key")

    /**
     * Also read on every access; getXhsBaseNote uses it when the caller's text is null or blank.
     */
    private val agoraDefaultText: String
        get() = GlobalParameters.getStringValue("agora_default_text")

    /**
     * Only the register callbacks change this flag: success sets it and error clears it. Once it
     * is true, later shares skip registerApp and run at once.
     */
    private var hasInitAgoraSuccess = false
    /**
     * If already registered, this runs success immediately. Otherwise it registers with the app
     * key and runs success only from onSuccess. On a registration failure the share block never
     * runs, and an UNKNOWN_ERROR ShareError is posted instead.
     */
    private fun initAgoraAndShare(
        activity: Activity, success: () -> Unit
    ) {
        LogUtils.d({ tag }) { "registerApp called" }
        if (hasInitAgoraSuccess) {
            success.invoke()
            return
        }

        // The authority given here is the same string getFileUri passes to
        // FileProvider.getUriForFile, so changing one without the other makes them disagree.
        XhsShareSdk.registerApp(activity, agoraAppKey,
            XhsShareGlobalConfig()
                // true - 展示SDK日志/false - 不展示SDK日志
                .setEnableLog(false)
                // 分享流程结束是否清理缓存 true - 自动清理/false - 不自动清理
                .setClearCacheWhenShareComplete(true)
                // 设置fileprovider authority
                .setFileProviderAuthority("${activity.packageName}.combo.agora.provider"),
            object : XhsShareRegisterCallback {
                override fun onSuccess() {
                    hasInitAgoraSuccess = true
                    LogUtils.d({ tag }) { "onSuccess: 注册成功！" }
                    success.invoke()
                }

                override fun onError(
                    errorCode: Int, errorMessage: String, e: Exception?
                ) {
                    // Clearing the flag means the next share tries to register again.
                    hasInitAgoraSuccess = false
                    val err =
                        "注册失败！errorCode: $errorCode errorMessage: $errorMessage exception: $e"
                    LogUtils.d({ tag }) { "onError: $err" }
                    shareFail(
                        ShareError(
                            ShareError.ErrorType.UNKNOWN_ERROR,
                            "agora",
                            message = err
                        )
                    )
                }
            })
        // Reached only on the not-yet-registered path, because of the early return above. It
        // therefore runs once per registration attempt.
        XhsShareSdk.setShareCallback(this)
    }

    /**
     * Maps the SDK support check to a Boolean, and only result code 0 gives true. Every false
     * branch has already posted its error, so callers simply return.
     */
    private fun checkXhsAppVersionSupport(activity: Activity): Boolean {
        // 检查小红书App版本
        val resultBean = XhsShareSdkTools.isSupportShareNote(activity)
        return when (resultBean.checkResultCode) {
            -1 -> {
                shareFail(
                    ShareError(
                        ShareError.ErrorType.APP_NOT_INSTALL,
                        "agora",
                        message = "小红书未安装"
                    )
                )
                false
            }

            -2 -> {
                shareFail(
                    ShareError(
                        ShareError.ErrorType.APP_VERSION_NOT_SUPPORT,
                        "agora",
                        message = "小红书版本号不支持"
                    )
                )
                false
            }
            0 -> {
                true
            }
            else -> {
                // No ErrorType is passed for unlisted codes. The raw code becomes subCode, so a
                // result of -3 is posted with subCode "-3" and the SDK's errorMessage.
                shareFail(
                    ShareError(
                        channel = "agora",
                        subCode = resultBean.checkResultCode.toString(),
                        message = resultBean.errorMessage
                    )
                )
                false
            }
        }
    }

    override fun shareText(activity: Activity, options: TextShareOptions) {
        // A request for another target returns without posting anything to Bus.
        if (!isCurrentTarget(options)) {
            return
        }
        shareFail(
            ShareError(
                ShareError.ErrorType.TYPE_NOT_SUPPORT,
                "agora",
                message = "小红书不支持文本分享"
            )
        )
    }

    override fun shareImage(activity: Activity, options: ImageShareOptions) {
        if (!isCurrentTarget(options)) {
            return
        }

        // The app check runs before the path check, so when the app is missing, an invalid image
        // path is never reported.
        if (!checkXhsAppVersionSupport(activity)) {
            return
        }

        if (!options.isImageUrlValid()) {
            shareFail(
                ShareError(
                    ShareError.ErrorType.IMAGE_URL_ERROR,
                    "agora",
                    message = "分享内容不存在"
                )
            )
            return
        }

        // The note is built and shared only after registration succeeds. The result comes back
        // later through onSuccess or onError2, not from this call.
        initAgoraAndShare(activity) {
            XhsShareSdk.shareNote(activity, getXhsBaseNote(
                title = options.title,
                content = options.text
            ).apply {
                // This is a one-image list. If the file does not exist, getFileUri returns null
                // and the bean receives that null.
                imageInfo = XhsImageInfo(
                    listOf(
                        XhsImageResourceBean(getFileUri(activity, options.imageUrl))
                    )
                )
            })
        }
    }

    /**
     * For example, content "hello" is kept, while null or "   " becomes agoraDefaultText. The
     * title is copied as given.
     */
    private fun getXhsBaseNote(
        title: String,
        content: String?,
    ) = XhsNote().apply {
        this.title = title
        this.content = content?.takeIf { it.isNotBlank() } ?: agoraDefaultText
    }

    /**
     * Same order as shareImage: target check, app check, path check, then registration before
     * sharing.
     */
    override fun shareVideo(activity: Activity, options: VideoShareOptions) {
        if (!isCurrentTarget(options)) {
            return
        }

        if (!checkXhsAppVersionSupport(activity)) {
            return
        }

        if (!options.isVideoUrlValid()) {
            shareFail(
                ShareError(
                    ShareError.ErrorType.VIDEO_URL_ERROR,
                    "agora",
                    message = "分享内容不存在"
                )
            )
            return
        }

        initAgoraAndShare(activity) {
            XhsShareSdk.shareNote(activity, getXhsBaseNote(
                title = options.title,
                content = options.text
            ).apply {
                // The video and its cover image each go through getFileUri, and this note sets
                // videoInfo rather than imageInfo.
                videoInfo = XhsVideoInfo(
                    XhsVideoResourceBean(getFileUri(activity, options.videoUrl)),
                    XhsImageResourceBean(getFileUri(activity, options.videoCoverUrl ?: ""))
                )
            })
        }
    }

    override fun shareLink(activity: Activity, options: LinkShareOptions) {
        if (!isCurrentTarget(options)) {
            return
        }
        shareFail(
            ShareError(
                ShareError.ErrorType.TYPE_NOT_SUPPORT,
                "agora",
                message = "小红书不支持链接分享"
            )
        )
    }

    override fun getShareTarget(): ShareTarget = ShareTarget.AGORA

    /**
     * Only Feature.SHARE is reported as available.
     */
    override fun isFeatureAvailable(feature: Feature): Boolean {
        return feature == Feature.SHARE
    }

    /**
     * Converts the error to its internal form before posting. As a member, it is chosen over the
     * imported shareFail for every unqualified shareFail(ShareError) call in this class.
     */
    private fun shareFail(error: ShareError) {
        Bus.shareFail(error.convertInternalError())
    }

    /**
     * The SDK calls this when a share finishes. sessionId is ignored and a plain success is
     * posted.
     */
    override fun onSuccess(sessionId: String) {
        LogUtils.d({ tag }) { "onSuccess: 分享成功！" }
        Bus.shareSuccess()
    }

    /**
     * This callback only logs; share failures are posted to Bus from onError2.
     */
    override fun onError(
        sessionId: String,
        errorCode: Int,
        errorMessage: String,
        e: Throwable?
    ) {
        LogUtils.d({ tag }) { "onError called" }
    }

    override fun onError2(
        sessionId: String,
        newErrorCode: Int,
        oldErrorCode: Int,
        errorMessage: String,
        e: Throwable?
    ) {
        LogUtils.d({ tag }) { "onError2 called" }
        // -20400003 is the one code posted as UserCancelled instead of a ShareError. Any other
        // newErrorCode becomes UNKNOWN_ERROR with that code as subCode, and oldErrorCode is not
        // used.
        if (newErrorCode == -20400003) {
            Bus.shareFail(Errors.create(UserCancelled()))
        } else {
            shareFail(
                ShareError(
                    ShareError.ErrorType.UNKNOWN_ERROR,
                    "agora",
                    subCode = newErrorCode.toString(),
                    message = errorMessage
                )
            )
        }
    }

    /**
     * 获取一个 FileProvider 的 Uri
     */
    private fun getFileUri(context: Context, filePath: String?): Uri? {
        val file = File(filePath)
        // A path with no file on disk gives null rather than an exception from the provider.
        if (!file.exists()) {
            return null
        }
        // On API 24 (N) and later, a content Uri from the provider is used; older versions get a
        // plain file Uri.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.combo.agora.provider",
                file
            )
        } else {
            Uri.fromFile(file)
        }
        // Read permission is granted to the com.xingin.xhs package on both branches, so that
        // package can open the returned Uri.
        context.grantUriPermission("com.xingin.xhs",
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return uri
    }
}
