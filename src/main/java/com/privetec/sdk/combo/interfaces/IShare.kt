package com.privetec.sdk.combo.interfaces

import android.app.Activity
import com.privetec.sdk.combo.model.Feature
import com.privetec.sdk.combo.model.ShareTarget
import com.privetec.sdk.combo.model.share.ImageShareOptions
import com.privetec.sdk.combo.model.share.LinkShareOptions
import com.privetec.sdk.combo.model.share.ShareOptions
import com.privetec.sdk.combo.model.share.TextShareOptions
import com.privetec.sdk.combo.model.share.VideoShareOptions

/**
 * A share module. Every share is offered to every module, and each one acts only on its own
 * target. Results are posted on the Bus as share messages.
 */
interface IShare {
    fun getShareTarget(): ShareTarget

    fun isFeatureAvailable(feature: Feature): Boolean

    fun shareText(activity: Activity, options: TextShareOptions)

    fun shareImage(activity: Activity, options: ImageShareOptions)

    fun shareVideo(activity: Activity, options: VideoShareOptions)

    fun shareLink(activity: Activity, options: LinkShareOptions)

    /**
     * True when the share goes to this module's target.
     */
    fun isCurrentTarget(options: ShareOptions): Boolean = options.target == getShareTarget()
}
