/*
 * Adapts QQ sharing to the shared IShare and ILifeCycle interfaces by forwarding each share call
 * to ShareHelper. A call is forwarded only when isCurrentTarget accepts its options; otherwise it
 * returns without reaching ShareHelper. Activity results carrying either of the two listed request
 * codes go to ShareHelper so its shared listener can report the outcome. Any other code reaches
 * only the inherited handler.
 */
package com.privetec.sdk.qq

import android.app.Activity
import android.content.Intent
import com.privetec.sdk.combo.interfaces.ILifeCycle
import com.privetec.sdk.combo.interfaces.IShare
import com.privetec.sdk.combo.model.Feature
import com.privetec.sdk.combo.model.ShareTarget
import com.privetec.sdk.combo.model.share.ImageShareOptions
import com.privetec.sdk.combo.model.share.LinkShareOptions
import com.privetec.sdk.combo.model.share.TextShareOptions
import com.privetec.sdk.combo.model.share.VideoShareOptions

class QQ : IShare, ILifeCycle {
    override fun shareText(activity: Activity, options: TextShareOptions) {
        if (!isCurrentTarget(options)) return
        ShareHelper.shareText(activity, options)
    }

    override fun shareImage(activity: Activity, options: ImageShareOptions) {
        if (!isCurrentTarget(options)) return
        ShareHelper.shareImage(activity, options)
    }

    override fun shareVideo(activity: Activity, options: VideoShareOptions) {
        if (!isCurrentTarget(options)) return
        ShareHelper.shareVideo(activity, options)
    }

    override fun shareLink(activity: Activity, options: LinkShareOptions) {
        if (!isCurrentTarget(options)) return
        ShareHelper.shareLink(activity, options)
    }

    override fun getShareTarget() = ShareTarget.QQ

    /**
     * Only Feature.SHARE returns true; every other feature is reported unavailable.
     */
    override fun isFeatureAvailable(feature: Feature) = feature == Feature.SHARE

    override fun onActivityResult(
        activity: Activity, requestCode: Int,
        resultCode: Int, data: Intent?
    ) {
        // The inherited handler runs first for every request code, before the QQ-specific
        // forwarding.
        super.onActivityResult(activity, requestCode, resultCode, data)
        // Request codes of the QQ and QZone share activities
        if (requestCode == 10103 || requestCode == 10104) {
            ShareHelper.onActivityResultData(requestCode, resultCode, data)
        }
    }
}
