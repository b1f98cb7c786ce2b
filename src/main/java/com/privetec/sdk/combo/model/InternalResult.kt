package com.privetec.sdk.combo.model

import com.privetec.sdk.combo.model.error.InternalError

/**
 * The outcome of an operation: a value or an InternalError.
 */
sealed class InternalResult<out T> {

    class Success<out T>(val value: T) : InternalResult<T>()

    class Fail(val error: InternalError) : InternalResult<Nothing>()

    val isSuccess: Boolean get() = this is Success

    /**
     * The value; throws the error of a failed result.
     */
    fun get(): T = when (this) {
        is Success -> value
        is Fail -> throw error
    }

    /**
     * The error; throws IllegalStateException for a successful result.
     */
    fun error(): InternalError = when (this) {
        is Fail -> error
        is Success -> throw IllegalStateException("InternalResult is a success")
    }

    companion object {
        fun <T> fail(error: InternalError): InternalResult<T> = Fail(error)
    }
}
