package com.privetec.sdk.seayooaccount.network

import com.privetec.sdk.seayooaccount.entity.ErrorResponseResult

/**
 * Result of one account API request. onSuccess gets null when a 200 reply has no readable body.
 */
interface IResponseResultCallBack<T> {
    suspend fun onSuccess(result: T?)
    suspend fun onError(error: ErrorResponseResult)
}
