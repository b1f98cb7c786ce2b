package com.privetec.sdk.seayooaccount.presenter

import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.entity.ErrorResponseResult
import com.privetec.sdk.seayooaccount.network.IResponseResultCallBack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive

/**
 * Runs a presenter's requests on the main thread. cancel() stops the running requests and leaves
 * the presenter usable for the next one.
 */
abstract class BasePresenter {
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun cancel() {
        scope.coroutineContext.cancelChildren()
    }

    /**
     * Hands a reply to the view only while the request was not cancelled. A 200 without a readable
     * body counts as a server error.
     */
    protected fun <T> CoroutineScope.reply(
        onOk: suspend (T) -> Unit,
        onFail: (error: String, msg: String) -> Unit,
    ): IResponseResultCallBack<T> {
        val requestScope = this
        return object : IResponseResultCallBack<T> {
            override suspend fun onSuccess(result: T?) {
                if (!requestScope.isActive) return
                if (result == null) {
                    onFail(SERVICE_UNAVAILABLE, getStringById(R.string.combo_server_error))
                } else {
                    onOk(result)
                }
            }

            override suspend fun onError(error: ErrorResponseResult) {
                if (!requestScope.isActive) return
                onFail(error.error, error.message)
            }
        }
    }

    companion object {
        const val SERVICE_UNAVAILABLE = "service_unavailable"
        const val LOADING_DELAY = 400L
    }
}
