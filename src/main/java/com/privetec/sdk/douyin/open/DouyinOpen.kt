/*
 * Provides the Douyin share target for the combined share interface, with a lifecycle fallback for
 * when the Douyin app sends no result back. Text and link requests are refused at once. Image and
 * video requests are checked for a valid URL, then for an installed Douyin that supports sharing,
 * and only then handed to ShareUtils. Three process-wide flags in the companion tie the host's
 * onStop and onResume to the entry activity's callback, and onResume clears all three once it has
 * acted.
 */
package com.privetec.sdk.douyin.open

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
import com.privetec.sdk.combo.model.share.isImageUrlValid
import com.privetec.sdk.combo.model.share.isVideoUrlValid
import com.privetec.sdk.combo.utils.shareSuccess
import com.privetec.sdk.core.bus.Bus

public class DouyinOpen : IShare, ILifeCycle {
    companion object {
        //desc:点击分享到抖音开放平台
        var clickShareDouyinOpen = false

        //描述:是否收到抖音开放平台的分享结果回调
        var receiveShareResp = false

        /**desc:描述该app是否执行了onStop
         *
         */
        var doStop = false
    }

    override fun onResume(activity: Activity) {
        printLog("DouyinOpen onResume called.")
        // A resume without an earlier onStop means the user never left for Douyin, so the flags
        // are left untouched here.
        if (!doStop) {
            printLog("没有执行一次 onStop，do nothing")
            return
        }
        // Example: the share is clicked, onStop sets doStop, and the user comes back without
        // Douyin calling DouYinEntryActivity. receiveShareResp is still false, so success is
        // posted. Had the callback arrived, it would already have posted the result.
        if (clickShareDouyinOpen && !receiveShareResp) {
            printLog("onResume:not receive DouyinOpen ShareResp")
            Bus.shareSuccess()
        } else {
            printLog("onResume:from DouyinOpen,do nothing")
        }
        clickShareDouyinOpen = false
        receiveShareResp = false
        doStop = false
    }

    override fun onStop(activity: Activity) {
        printLog("DouyinOpen onStop called.")
        doStop = true
    }

    override fun shareText(activity: Activity, options: TextShareOptions) {
        if (!isCurrentTarget(options)) {
            return
        }
        // Text sharing is not offered for this target, so every request that passes the target
        // check fails with TYPE_NOT_SUPPORT.
        shareFail(
            ShareError(
                ShareError.ErrorType.TYPE_NOT_SUPPORT,
                "douyin_open",
                null,
                "TextShareOptions not install",
                null
            )
        )
    }

    override fun shareImage(activity: Activity, options: ImageShareOptions) {
        if (!isCurrentTarget(options)) {
            return
        }
        // An invalid image URL is reported before the SDK is touched, so the Douyin install and
        // version checks are not run.
        if (!options.isImageUrlValid()) {
            shareFail(
                ShareError(
                    ShareError.ErrorType.IMAGE_URL_ERROR,
                    "douyin_open",
                    null,
                    "分享内容不存在",
                    null
                )
            )
            return
        }
        // The block runs only when the API exists and Douyin is installed and supports sharing;
        // otherwise the failure has already been posted.
        initAndCheckIsAppSupport(activity) {
            with(ShareUtils) { it.shareImage(
                activity,
                options
            ) }
        }
    }

    override fun shareVideo(activity: Activity, options: VideoShareOptions) {
        if (!isCurrentTarget(options)) {
            return
        }
        if (!options.isVideoUrlValid()) {
            shareFail(
                ShareError(
                    ShareError.ErrorType.VIDEO_URL_ERROR,
                    "douyin_open",
                    null,
                    "分享内容不存在",
                    null
                )
            )
            return
        }
        initAndCheckIsAppSupport(activity) {
            with(ShareUtils) { it.shareVideo(
                activity,
                options
            ) }
        }
    }

    override fun shareLink(activity: Activity, options: LinkShareOptions) {
        if (!isCurrentTarget(options)) {
            return
        }
        shareFail(
            ShareError(
                ShareError.ErrorType.TYPE_NOT_SUPPORT,
                "douyin_open",
                null,
                "抖音不支持链接分享",
                null
            )
        )
    }

    override fun getShareTarget(): ShareTarget = ShareTarget.DOUYIN

    override fun isFeatureAvailable(feature: Feature): Boolean = feature == Feature.SHARE
}
