package com.privetec.sdk.combo.model.error.cause

import com.privetec.sdk.combo.model.error.cause.base.BaseCause

/**
 * An argument or a configured value is missing or not valid.
 * @param argument name of the argument or parameter
 * @param value the value that was rejected, if any
 */
class InvalidArgumentsError(
    val argument: String,
    val value: String? = null,
    val errorType: ErrorType = ErrorType.INVALID_ARGUMENTS,
) : BaseCause() {

    enum class ErrorType {
        INVALID_ARGUMENTS,
        INVALID_ANNOUNCEMENTS_URL,
        INVALID_SHORT_LINK,
        INVALID_GAME_DATA,
        INVALID_GIFT_CODE_URL,
    }

    override val error: String get() = errorType.name.lowercase()

    override val description: String
        get() = if (value == null) "Invalid argument: $argument" else "Invalid argument: $argument = $value"
}
