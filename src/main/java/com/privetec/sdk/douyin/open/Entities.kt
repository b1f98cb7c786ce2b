/*
 * Shared Douyin SDK plumbing for the share target and the entry activity: setting up the API
 * object, checking the installed app, and posting share failures to the Bus. Both shown callers
 * run initDouyin before they read douYinOpenApi.
 */
package com.privetec.sdk.douyin.open

import android.app.Activity
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import com.privetec.sdk.combo.model.error.cause.operation.ShareError
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.shareFail
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils

/**
 * Replaced on every initDouyin call, so it is bound to the most recent activity that asked for it.
 */
var douYinOpenApi: DouYinOpenApi? = null
/**
 * The factory is configured once per process. The API object is created anew from each activity
 * that asks, so it never keeps one that has ended.
 */
private var hasInit = false
private const val tag = "DouyinOpen#"

private fun getDouyinOpenAppId(): String = GlobalParameters.getStringValue("douyin_open_app_id")

fun initDouyin(activity: Activity) {
    if (!hasInit) {
        // The app id is read only on the first call, so later changes to that parameter have no
        // effect in this process.
        val config = DouYinOpenConfig(getDouyinOpenAppId())
        DouYinOpenApiFactory.init(config)
        hasInit = true
    }
    douYinOpenApi = DouYinOpenApiFactory.create(activity)
}

fun shareFail(error: ShareError) {
    Bus.shareFail(error.convertInternalError())
}

fun initAndCheckIsAppSupport(activity: Activity, checkSuccess: (DouYinOpenApi) -> Unit) {
    initDouyin(activity)
    if (!checkIsAppSupportShare()) {
        return
    }
    douYinOpenApi?.run {
        checkSuccess.invoke(this)
    }
}

private fun checkIsAppSupportShare(): Boolean {
    // If the API is null, the block is skipped and false is returned without posting any error.
    douYinOpenApi?.run {
        // Not being installed takes precedence: a missing app reports APP_NOT_INSTALL, and an
        // installed app without share support reports APP_VERSION_NOT_SUPPORT.
        if (isAppInstalled && isAppSupportShare) {
            return true
        } else if (!isAppInstalled) {
            shareFail(
                ShareError(
                    ShareError.ErrorType.APP_NOT_INSTALL,
                    "douyin_open",
                    null,
                    "应用未安装",
                    null
                )
            )
        } else if (!isAppSupportShare) {
            shareFail(
                ShareError(
                    ShareError.ErrorType.APP_VERSION_NOT_SUPPORT,
                    "douyin_open",
                    null,
                    "抖音版本不支持",
                    null
                )
            )
        }
    }
    return false
}

fun printLog(log: String) {
    LogUtils.d({ tag }, { log })

}
