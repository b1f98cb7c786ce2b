package com.privetec.sdk.combo.model.error.cause.operation

import com.privetec.sdk.combo.model.error.cause.base.ThirdPartyError

/**
 * A share module failed.
 * @param type what went wrong
 * @param channel the share module's name, e.g. "weixin"
 * @param subCode the module SDK's own error code, if any
 * @param message the module's message
 */
class ShareError(
    val type: ErrorType = ErrorType.UNKNOWN_ERROR,
    val channel: String,
    val subCode: String? = null,
    override val message: String? = null,
    override val cause: Throwable? = null,
) : ThirdPartyError(channel) {

    /**
     * The form the weibo module uses: target is the channel and code the sub code.
     */
    constructor(target: String, type: ErrorType = ErrorType.UNKNOWN_ERROR, code: String? = null, message: String?) :
            this(type, target, code, message, null)

    enum class ErrorType {
        UNKNOWN_ERROR,
        CONTENT_ERROR,
        IMAGE_URL_ERROR,
        VIDEO_URL_ERROR,
        APP_NOT_INSTALL,
        APP_VERSION_NOT_SUPPORT,
        SCENE_NOT_SUPPORT,
        TYPE_NOT_SUPPORT,
        SHARE_NO_PERMISSION,
    }

    override val error: String get() = "share_error"

    override val description: String get() = message.orEmpty()

    override fun toString(): String {
        return "ShareError(type = $type, channel = $channel, subCode = $subCode, message = $message, cause = $cause)"
    }
}
