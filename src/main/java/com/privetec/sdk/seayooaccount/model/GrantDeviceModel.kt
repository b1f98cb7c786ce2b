/*
 * Sends device-grant requests to the account server and saves logged-in accounts locally.
 * createDeviceGrantOtp posts a ticket, and grantDeviceWithOtp posts a ticket plus the OTP the user
 * entered. Both methods merge the same extra headers and turn the HTTP response into a
 * ResponseResult. They then parse it with Gson into either a success entity or an
 * ErrorResponseResult, and report it through the caller's IResponseResultCallBack.
 * saveHistoryAccountData stores the user from a LoginSuccessResult and updates the cached
 * last-logged-in account in AccountApi.
 */
package com.privetec.sdk.seayooaccount.model

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.privetec.sdk.combo.manager.ErrorTrackingManager
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.cause.NetWorkError
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.utils.printStackTrace
import com.privetec.sdk.core.utils.toRequestBody
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.entity.CreateDeviceGrantOtpSuccessResult
import com.privetec.sdk.seayooaccount.entity.ErrorResponseResult
import com.privetec.sdk.seayooaccount.entity.GrantDeviceWithOtpSuccessResult
import com.privetec.sdk.seayooaccount.entity.LoginSuccessResult
import com.privetec.sdk.seayooaccount.mvp.IGrantDeviceMVP
import com.privetec.sdk.seayooaccount.network.HttpProxy
import com.privetec.sdk.seayooaccount.network.IResponseResultCallBack
import com.privetec.sdk.seayooaccount.network.RequestUrl
import com.privetec.sdk.seayooaccount.network.ResponseResult
import com.privetec.sdk.seayooaccount.support.AccountApi
import com.privetec.sdk.seayooaccount.support.ClientError
import com.privetec.sdk.seayooaccount.utils.HistoryAccountDB

/**
 * @description: 设备授权
 */
class GrantDeviceModel : BaseModel(), IGrantDeviceMVP.Model {

    /**
     * Requests an OTP for granting this device, using the ticket as the only JSON field. The
     * callback receives exactly one onSuccess or onError per normal run.
     */
    override suspend fun createDeviceGrantOtp(
        ticket: String,
        callback: IResponseResultCallBack<CreateDeviceGrantOtpSuccessResult>
    ) {
        val params = mapOf(
            "ticket" to ticket
        )

        // Declared outside the try so the catch block can name the failing URL in NetWorkError.
        val URL = RequestUrl.getURL(5)
        try {
            LogUtils.d({ "HttpProxy" }, { "post params: $params" })
            val response = HttpProxy.apiService.postJson(
                url = URL,
                jsonBody = params.toRequestBody(),
                extraHeaders = HttpProxy.gameApiSpecialHeaders + ComboClient.commonHeaders
            )
            // On a non-200 response the error body is read instead of the success body; if there
            // is no error body, data becomes null.
            val responseResult = if (response.code() != 200) {
                ResponseResult(response.code(), response.errorBody()?.string())
            } else {
                ResponseResult(response.code(), ComboClient.responseString(response))
            }
            // Only exactly 200 counts as success, so a 201 or 204 still goes through the
            // error-parsing branch.
            if (responseResult.statusCode == 200) {
                val data = responseResult.data
                // Parse failures of any kind become null rather than propagating, so malformed
                // JSON and an empty body look the same to the caller.
                val result: CreateDeviceGrantOtpSuccessResult? = if (data != null) {
                    try {
                        Gson().fromJson<CreateDeviceGrantOtpSuccessResult>(
                            data,
                            object : TypeToken<CreateDeviceGrantOtpSuccessResult>() {}.type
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
                // The result may be null here, so callers must handle onSuccess(null) as well as a
                // parsed entity.
                callback.onSuccess(result)
            } else {
                val data = responseResult.data
                // The error payload is parsed the same way as the success payload, with failures
                // again collapsing to null.
                val error: ErrorResponseResult? = if (data != null) {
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
                if (error != null) {
                    callback.onError(error)
                } else {
                    // Fallback when the error body is missing or unparsable, for example a 502
                    // with an HTML page: the caller gets the code "service_unavailable" with the
                    // localized server-error text.
                    callback.onError(ErrorResponseResult("service_unavailable", getStringById(R.string.combo_server_error)))
                }
            }
        } catch (e: Exception) {
            // Reached by exceptions from the request and from callbacks invoked inside the try. A
            // transport failure becomes a NET_ERROR code for the caller.
            e.printStackTrace()
            val netError = NetWorkError(URL, e)
            callback.onError(ErrorResponseResult(ClientError.NET_ERROR.error, netError.description))
            // Tracking runs after the callback, so the caller is notified even if reporting the
            // error is slow.
            ErrorTrackingManager.captureException(Errors.create(netError))
        }
    }

    /**
     * Confirms the device grant by posting the ticket together with the OTP. It follows the same
     * response, parsing and error flow as createDeviceGrantOtp, but uses a different endpoint and
     * result type.
     */
    override suspend fun grantDeviceWithOtp(
        ticket: String,
        otp: String,
        callback: IResponseResultCallBack<GrantDeviceWithOtpSuccessResult>
    ) {
        val params = mapOf(
            "ticket" to ticket,
            "otp" to otp
        )

        val URL = RequestUrl.getURL(6)
        try {
            LogUtils.d({ "HttpProxy" }, { "post params: $params" })
            val response = HttpProxy.apiService.postJson(
                url = URL,
                jsonBody = params.toRequestBody(),
                extraHeaders = HttpProxy.gameApiSpecialHeaders + ComboClient.commonHeaders
            )
            val responseResult = if (response.code() != 200) {
                ResponseResult(response.code(), response.errorBody()?.string())
            } else {
                ResponseResult(response.code(), ComboClient.responseString(response))
            }
            // As with the OTP request, any status other than 200 is treated as an error, even if
            // the server sent a well-formed body.
            if (responseResult.statusCode == 200) {
                val data = responseResult.data
                val result: GrantDeviceWithOtpSuccessResult? = if (data != null) {
                    try {
                        Gson().fromJson<GrantDeviceWithOtpSuccessResult>(
                            data,
                            object : TypeToken<GrantDeviceWithOtpSuccessResult>() {}.type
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
                callback.onSuccess(result)
            } else {
                val data = responseResult.data
                val error: ErrorResponseResult? = if (data != null) {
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
                if (error != null) {
                    callback.onError(error)
                } else {
                    // Same fallback as in createDeviceGrantOtp, used when no ErrorResponseResult
                    // could be parsed.
                    callback.onError(ErrorResponseResult("service_unavailable", getStringById(R.string.combo_server_error)))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val netError = NetWorkError(URL, e)
            callback.onError(ErrorResponseResult(ClientError.NET_ERROR.error, netError.description))
            ErrorTrackingManager.captureException(Errors.create(netError))
        }
    }

    /**
     * Saves the logged-in user to local history. The cached last account changes only when
     * saveOrUpdate returns a non-null value; otherwise the earlier cached account stays.
     */
    override suspend fun saveHistoryAccountData(result: LoginSuccessResult) {
        HistoryAccountDB().saveOrUpdate(result.user)?.let {
            AccountApi.getInstance().cacheLastLoggedInAccount = it
        }
    }
}
