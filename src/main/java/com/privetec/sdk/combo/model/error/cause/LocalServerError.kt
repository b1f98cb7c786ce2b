/*
 * Wraps a local server failure as a BaseCause, exposing its message as the description and listing
 * cause type, message and cause in toString.
 */
package com.privetec.sdk.combo.model.error.cause

import com.privetec.sdk.combo.model.error.cause.base.BaseCause

/**
 * 本地服务器错误，表示本地服务器发生错误
 * @param errorMsg 错误信息，默认为空串
 * @param cause 异常，默认为 null
 */
class LocalServerError(
    val errorMsg: String = "",
    override val cause: Throwable? = null,
) : BaseCause() {
    /**
     * Returns errorMsg unchanged, so it is empty when no message was given.
     */
    override val description: String get() = errorMsg
    override fun toString(): String {
        // With a null cause, both the type and cause lines print null.
        return "LocalServerError" +
                "\ntype = ${cause?.javaClass?.simpleName}" +
                "\nerrorMsg = $errorMsg" +
                "\ncause = $cause"
    }
}
