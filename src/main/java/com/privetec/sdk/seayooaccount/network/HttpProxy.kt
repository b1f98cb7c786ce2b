/*
 * Sends JSON POST requests for the account module and passes each outcome to an
 * IResponseResultCallBack. A 200 status has its body parsed into the caller's type for onSuccess.
 * Any other status has its body parsed as ErrorResponseResult for onError, with a
 * service_unavailable error when nothing parses. A thrown exception becomes a NET_ERROR result and
 * is also sent to error tracking. The game id stored by init is shared state, read on every
 * request through the x-game-id header.
 */
package com.privetec.sdk.seayooaccount.network

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.privetec.sdk.combo.manager.ErrorTrackingManager
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.cause.NetWorkError
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.core.networking.ApiClient
import com.privetec.sdk.core.networking.service.ApiService
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.printStackTrace
import com.privetec.sdk.core.utils.toRequestBody
import com.privetec.sdk.core.utils.urlEncode
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.entity.ErrorResponseResult
import com.privetec.sdk.seayooaccount.support.ClientError
import kotlinx.coroutines.CancellationException

internal object HttpProxy {
    /**
     * Built once, on first access to the object, and shared by all requests.
     */
    val apiService: ApiService = ApiClient.createService(ApiService::class.java)

    private var gameId: String = ""

    fun init(id: String) {
        gameId = id
    }
    /**
     * Recomputed on each read, so a later init call changes the header of every following request.
     */
    val gameApiSpecialHeaders: Map<String, String>
        get() = mapOf("x-game-id" to gameId.urlEncode())
    /**
     * 异步发送 POST 请求并解析返回结果。
     *
     * @param url 请求的 URL 地址。
     * @param params 请求参数，键值对形式。
     * @param callback 响应结果回调接口，用于处理请求成功或失败的情况。
     */
    suspend inline fun <reified T> post(
        url: String,
        params: Map<String, Any>,
        callback: IResponseResultCallBack<T>
    ) {
        try {
            // In the header merge below, ComboClient.commonHeaders overrides gameApiSpecialHeaders
            // on any shared key, since Map.plus keeps the right-hand value.
            LogUtils.d({ "HttpProxy" }, { "post params: $params" })
            // 发起 POST 请求并获取响应
            val response =
                HttpProxy.apiService.postJson(url, params.toRequestBody(), gameApiSpecialHeaders + ComboClient.commonHeaders)
            // The raw HTTP code decides which body is read: a 200 body goes through
            // ComboClient.responseString, any other through errorBody, which can be null and then
            // leaves data null.
            val code = response.code()
            val responseBodyStr = if (code == 200) {
                ComboClient.responseString(response = response)
            } else {
                response.errorBody()?.string()
            }
            val responseResult = ResponseResult(code, responseBodyStr)
            if (responseResult.statusCode == 200) {
                // A missing body or a failed parse still reaches onSuccess, with null data, so
                // callers must accept a null result.
                val data = responseResult.data?.let {
                    try {
                        // Because T is reified, the TypeToken keeps the call site's full type;
                        // from autoLogin it is LoginSuccessResult.
                        Gson().fromJson<T>(it, object : TypeToken<T>() {}.type)
                    } catch (e: JsonParseException) {
                        printStackTrace { e }
                        null
                    } catch (e: Exception) {
                        printStackTrace { e }
                        null
                    }
                }
                callback.onSuccess(data)
            } else {
                val errorResult =
                    responseResult.data?.let {
                        try {
                            Gson().fromJson<ErrorResponseResult>(
                                it,
                                object : TypeToken<ErrorResponseResult>() {}.type
                            )
                        } catch (e: JsonParseException) {
                            printStackTrace { e }
                            null
                        } catch (e: Exception) {
                            printStackTrace { e }
                            null
                        }
                    }
                // If the error body is absent or is not valid ErrorResponseResult JSON, the caller
                // gets a generic service_unavailable code with a localized server-error message.
                if (errorResult != null) {
                    callback.onError(errorResult)
                } else {
                    callback.onError(
                        ErrorResponseResult(
                            "service_unavailable",
                            getStringById(R.string.combo_server_error)
                        )
                    )
                }
            }
        } catch (ex:Exception){
            // A cancelled caller gets no callback and no report; the cancellation goes on up.
            if (ex is CancellationException) throw ex
            // Any other exception thrown inside the try, including one from a callback, ends here,
            // goes to onError as NET_ERROR and is sent to error tracking.
            ex.printStackTrace()
            // 发生网络错误时，回调 onError 方法，并返回错误信息
            val error = NetWorkError(
                url, ex
            )
            callback.onError(
                ErrorResponseResult(
                    ClientError.NET_ERROR.error,
                    error.description
                )
            )
            // 上报错误信息
            ErrorTrackingManager.captureException(Errors.create(error))
        }
    }
}
