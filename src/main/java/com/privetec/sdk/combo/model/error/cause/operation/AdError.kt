package com.privetec.sdk.combo.model.error.cause.operation

import com.privetec.sdk.combo.model.error.cause.base.ThirdPartyError

/**
 * An ad module failed to load or show an ad.
 * @param type what went wrong
 * @param channel the ad module's name
 * @param subCode the ad SDK's own error code, if any
 * @param errorMsg the ad SDK's message
 */
class AdError(
    val type: ErrorType = ErrorType.UNKNOWN_ERROR,
    val channel: String,
    val subCode: String? = null,
    val errorMsg: String = "",
    override val cause: Throwable? = null,
) : ThirdPartyError(channel) {

    enum class ErrorType {
        UNKNOWN_ERROR,
        PLACEMENT_ID_CONFIG_ERROR,
        VIDEO_PLAY_FAIL,
    }

    override val error: String get() = "ad_error"

    override val description: String get() = errorMsg

    override fun toString(): String {
        return "AdError(type = $type, channel = $channel, subCode = $subCode, errorMsg = $errorMsg, cause = $cause)"
    }
}
