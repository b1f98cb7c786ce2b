package com.privetec.sdk.combo.model.error

import com.privetec.sdk.combo.model.error.cause.base.BaseCause

/**
 * Builds InternalErrors. It only wraps; callers report the error themselves.
 */
object Errors {

    fun create(cause: BaseCause): InternalError = InternalError(cause)

    fun create(message: String): InternalError = InternalError(message)

    fun create(throwable: Throwable): InternalError = throwable as? InternalError ?: InternalError(throwable)
}

/**
 * True when the error's cause chain holds a cause of the given class.
 */
fun InternalError.matched(clazz: Class<out BaseCause>): Boolean = convert(clazz) != null

/**
 * The first cause in the error's cause chain that is an instance of clazz, or null.
 */
fun <T : BaseCause> InternalError.convert(clazz: Class<T>): T? {
    var current: Throwable? = cause
    while (current != null) {
        if (clazz.isInstance(current)) return clazz.cast(current)
        if (current.cause === current) return null
        current = current.cause
    }
    return null
}
