package com.privetec.sdk.combo.model.error.cause.operation

import com.privetec.sdk.combo.model.error.cause.base.ThirdPartyError

/**
 * A module failed to set up.
 * @param channel the module's name
 * @param errorMsg the module's message
 */
class SetupError(
    val channel: String,
    val errorMsg: String = "",
    override val cause: Throwable? = null,
) : ThirdPartyError(channel) {

    override val error: String get() = "setup_error"

    override val description: String get() = errorMsg

    override fun toString(): String {
        return "SetupError(channel = $channel, errorMsg = $errorMsg, cause = $cause)"
    }
}
