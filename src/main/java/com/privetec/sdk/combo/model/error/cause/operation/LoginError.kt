package com.privetec.sdk.combo.model.error.cause.operation

import com.privetec.sdk.combo.model.error.cause.base.ThirdPartyError

/**
 * An IdP module failed to log in.
 * @param type what went wrong
 * @param channel the IdP module's name
 * @param errorMsg the module's message
 */
class LoginError(
    val type: ErrorType = ErrorType.UNKNOWN_ERROR,
    val channel: String,
    val errorMsg: String = "",
    override val cause: Throwable? = null,
) : ThirdPartyError(channel) {

    enum class ErrorType {
        UNKNOWN_ERROR,
        REAL_NAME_NOT_SUPPORT,
        CORE_SERVICE_CONNECTION_FAIL,
        ACCOUNT_INVALID,
    }

    override val error: String get() = "login_error"

    override val description: String get() = errorMsg

    override fun toString(): String {
        return "LoginError(type = $type, channel = $channel, errorMsg = $errorMsg, cause = $cause)"
    }
}
