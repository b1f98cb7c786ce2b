/*
 * Requests a captcha for an account and action by posting both as a JSON body and reporting the
 * outcome through the given callback. An HTTP 200 body is parsed into CreateCaptchaResult and
 * passed to onSuccess. Any other status has its error body parsed as ErrorResponseResult, with a
 * generic service-unavailable error used when that yields nothing. An exception in the try block
 * becomes a network error that goes to onError and is also sent to error tracking.
 */
package com.privetec.sdk.seayooaccount.model

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.privetec.sdk.combo.manager.ErrorTrackingManager
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.cause.NetWorkError
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.utils.toRequestBody
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.printStackTrace
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.entity.CreateCaptchaResult
import com.privetec.sdk.seayooaccount.entity.ErrorResponseResult
import com.privetec.sdk.seayooaccount.mvp.ICreateCaptchaMVP
import com.privetec.sdk.seayooaccount.network.HttpProxy
import com.privetec.sdk.seayooaccount.network.IResponseResultCallBack
import com.privetec.sdk.seayooaccount.network.RequestUrl
import com.privetec.sdk.seayooaccount.network.ResponseResult
import com.privetec.sdk.seayooaccount.support.ClientError
import java.net.HttpURLConnection

class CreateCaptchaModel : BaseModel(), ICreateCaptchaMVP.Model {
    override suspend fun createCaptcha(
        account: String,
        action: String,
        callback: IResponseResultCallBack<CreateCaptchaResult>
    ) {
        val params = mapOf("account" to account, "action" to action)
        // Resolved before the try so the catch block can include this URL in the NetWorkError it
        // builds.
        val httpUrl = RequestUrl.getURL(8)

        try {
            LogUtils.d({ "HttpProxy" }, { "post: $params" })

            // 合并游戏接口专用头与通用头
            val response = HttpProxy.apiService.postJson(
                httpUrl,
                params.toRequestBody(),
                HttpProxy.gameApiSpecialHeaders + ComboClient.commonHeaders
            )

            // 非 200 时读取错误响应体，否则读取正常响应内容
            val statusCode = response.code()
            // Only 200 counts as success, so a 201 or 204 also reads errorBody and takes the error
            // path below.
            val body = if (statusCode != HttpURLConnection.HTTP_OK) {
                response.errorBody()?.string()
            } else {
                ComboClient.responseString(response)
            }

            val responseResult = ResponseResult(statusCode, body)

            if (responseResult.statusCode == HttpURLConnection.HTTP_OK) { // HTTP请求成功
                val data = responseResult.data
                // onSuccess gets null when the body is missing or fails to parse, so callers must
                // handle a null result rather than expect the error path.
                val success: CreateCaptchaResult? = if (data != null) {
                    try {
                        Gson().fromJson<CreateCaptchaResult>(
                            data,
                            object : TypeToken<CreateCaptchaResult>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        printStackTrace { e }
                        null
                    } catch (e: Exception) {
                        printStackTrace { e }
                        null
                    }
                } else {
                    null
                }
                callback.onSuccess(success)
                return
            }

            // 解析错误响应
            val data = responseResult.data
            // Same parsing pattern as the success branch: a missing or malformed error body gives
            // null instead of throwing.
            val result: ErrorResponseResult? = if (data != null) {
                try {
                    Gson().fromJson<ErrorResponseResult>(
                        data,
                        object : TypeToken<ErrorResponseResult>() {}.type
                    )
                } catch (e: JsonParseException) {
                    printStackTrace { e }
                    null
                } catch (e: Exception) {
                    printStackTrace { e }
                    null
                }
            } else {
                null
            }

            if (result != null) {
                callback.onError(result)
                return
            }
            // Reached when the error body is absent or is not JSON, for example an HTML gateway
            // page, so the caller still gets an error.
            callback.onError(
                ErrorResponseResult(
                    "service_unavailable",
                    getStringById(R.string.combo_server_error)
                )
            )
        } catch (e: Exception) {
            // This also catches exceptions thrown inside onSuccess or onError above, which would
            // then be reported again as a network error.
            e.printStackTrace()
            val networkError = NetWorkError(httpUrl, e)
            callback.onError(
                ErrorResponseResult(
                    ClientError.NET_ERROR.error,
                    networkError.description
                )
            )
            // Tracking happens after the callback, so the caller is notified even if capturing the
            // exception fails.
            ErrorTrackingManager.captureException(Errors.create(networkError))
        }
    }
}
