/*
 * Implements the platform's share and lifecycle interfaces for Weibo and acts as the Weibo SDK's
 * share callback. Each share method does nothing when isCurrentTarget rejects the options.
 * Otherwise it validates the content, lazily creates and registers an IWBAPI, checks that the
 * Weibo app is installed, and hands message building to ShareUtils. Validation, install and
 * registration failures go straight to the Bus through shareFail. The Weibo app's result comes
 * back through onActivityResult, which passes the returned intent to the SDK so that onComplete,
 * onError or onCancel fires. Link sharing always fails as unsupported, and only the SHARE feature
 * is reported as available.
 */
package com.privetec.sdk.weibo

import android.app.Activity
import android.content.Intent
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
import com.privetec.sdk.combo.model.share.isContentsValid
import com.privetec.sdk.combo.model.share.isImageUrlValid
import com.privetec.sdk.combo.model.share.isVideoUrlValid
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.shareFail
import com.privetec.sdk.combo.utils.shareSuccess
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.toJson
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.common.UiError
import com.sina.weibo.sdk.openapi.IWBAPI
import com.sina.weibo.sdk.openapi.SdkListener
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.sina.weibo.sdk.share.WbShareCallback

class Weibo : IShare, ILifeCycle, WbShareCallback {
    /**
     * Redirect URL passed to AuthInfo at registration; the scope argument there is an empty
     * string.
     */
    private val redirectURL = "https://api.weibo.com/oauth2/default.html"
    private val weiboAppKey
        get() = GlobalParameters.getStringValue("weibo_app_key")

    private val tag = "Weibo#"

    /**
     * Becomes true only in the registerApp success callback; while it is false, getWbApi creates
     * and registers a new IWBAPI on each call.
     */
    private var hasInitSDK = false
    private var wbApi: IWBAPI? = null

    override fun shareText(activity: Activity, options: TextShareOptions) {
        if (!isCurrentTarget(options)) {
            return
        }
        if (!options.isContentsValid()) {
            shareFail(
                ShareError(
                    type = ShareError.ErrorType.CONTENT_ERROR,
                    target = "weibo",
                    message = "分享内容不存在"
                )
            )
            return
        }
        // If getWbApi returns null, nothing happens and no failure is reported.
        getWbApi(activity)?.checkWbAppInstallAndShare {
            // with(ShareUtils) brings that object's member extensions into scope, so it.shareText
            // resolves to ShareUtils' version rather than this class's shareText.
            with(ShareUtils) { it.shareText(activity, options) }
        }
    }

    override fun shareImage(activity: Activity, options: ImageShareOptions) {
        if (!isCurrentTarget(options)) {
            return
        }
        if (!options.isImageUrlValid()) {
            shareFail(
                ShareError(
                    type = ShareError.ErrorType.IMAGE_URL_ERROR,
                    target = "weibo",
                    message = "分享内容不存在"
                )
            )
            return
        }
        getWbApi(activity)?.checkWbAppInstallAndShare {
            with(ShareUtils) { it.shareImage(activity, options) }
        }
    }

    override fun shareVideo(activity: Activity, options: VideoShareOptions) {
        if (!isCurrentTarget(options)) {
            return
        }
        if (!options.isVideoUrlValid()) {
            shareFail(
                ShareError(
                    type = ShareError.ErrorType.VIDEO_URL_ERROR,
                    target = "weibo",
                    message = "分享内容不存在"
                )
            )
            return
        }
        getWbApi(activity)?.checkWbAppInstallAndShare {
            with(ShareUtils) { it.shareVideo(activity, options) }
        }
    }

    override fun shareLink(activity: Activity, options: LinkShareOptions) {
        if (!isCurrentTarget(options)) {
            return
        }
        shareFail(
            ShareError(
                type = ShareError.ErrorType.TYPE_NOT_SUPPORT,
                target = "weibo",
                message = "微博不支持链接分享"
            )
        )
    }

    override fun getShareTarget() = ShareTarget.WEIBO

    private fun getWbApi(activity: Activity): IWBAPI? {
        if (hasInitSDK) {
            return wbApi
        }
        // The app key is read from the weibo_app_key global parameter at the moment of each
        // registration.
        val mAuthInfo = AuthInfo(activity, weiboAppKey, redirectURL, "")
        wbApi = WBAPIFactory.createWBAPI(activity)
        wbApi?.setLoggerEnable(false)
        // wbApi is returned without waiting for this listener, so the caller may share on it
        // before onInitSuccess has run.
        wbApi?.registerApp(activity, mAuthInfo, object : SdkListener {
            override fun onInitSuccess() {
                hasInitSDK = true
            }

            override fun onInitFailure(e: Exception?) {
                // Leaves the next getWbApi call to re-create and re-register the API. The failure
                // is reported as SHARE_NO_PERMISSION with the exception message, which becomes the
                // text "null" when e or its message is null.
                hasInitSDK = false
                shareFail(
                    ShareError(
                        type = ShareError.ErrorType.SHARE_NO_PERMISSION,
                        target = "weibo",
                        message = "${e?.message}"
                    )
                )
            }
        })
        return wbApi
    }

    private fun IWBAPI.checkWbAppInstallAndShare(
        checkSuccess: (wbapi: IWBAPI) -> Unit
    ) {
        // When the app is missing, the share action is skipped and APP_NOT_INSTALL is reported
        // instead.
        if (isWBAppInstalled) {
            checkSuccess.invoke(this)
        } else {
            shareFail(
                ShareError(
                    type = ShareError.ErrorType.APP_NOT_INSTALL,
                    target = "weibo",
                    message = "微博未安装"
                )
            )
        }
    }

    override fun isFeatureAvailable(feature: Feature) = feature == Feature.SHARE

    override fun onComplete() {
        printLog("onComplete")
        Bus.shareSuccess()
    }

    override fun onError(error: UiError?) {
        printLog("onError${error?.toJson()}")
        // A null error gives the code "null", because toString is called on the null Int, along
        // with an empty message.
        shareFail(
            ShareError(
                target = "weibo",
                code = error?.errorCode.toString(),
                message = error?.errorMessage ?: ""
            )
        )
    }

    override fun onCancel() {
        printLog("onCancel")
        // Cancellation is posted directly as a UserCancelled error rather than as a ShareError.
        Bus.shareFail(Errors.create(UserCancelled()))
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        printLog("onActivityResult call")
        super.onActivityResult(activity, requestCode, resultCode, data)
        // Only an API created by an earlier share call receives the result; before that, wbApi is
        // null and the intent is ignored. authorizeCallback runs before doResultIntent, which
        // dispatches to this object's WbShareCallback methods.
        wbApi?.let {
            it.authorizeCallback(activity, requestCode, resultCode, data)
            it.doResultIntent(data, this)
        }
    }

    /**
     * Every ShareError in this class passes through here and is converted with
     * convertInternalError before it is posted on the Bus.
     */
    fun shareFail(error: ShareError) {
        Bus.shareFail(error.convertInternalError())
    }

    private fun printLog(log: String) {
        LogUtils.d({ tag }) { log }
    }
}
