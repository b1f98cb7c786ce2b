/*
 * Submits a real-name check (a name and an identity card number) for the currently cached account
 * and reports the outcome as an AccountInfo success or an ErrorResponseResult error. The request
 * body takes the user id and token from AccountApi's current account and is posted to
 * RequestUrl.getURL(3). A 200 reply is parsed as AccountInfo and any other code as
 * ErrorResponseResult, with a generic server error when that parse gives nothing. Exceptions
 * thrown during the request become a network error callback and are sent to ErrorTrackingManager.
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
import com.privetec.sdk.seayooaccount.entity.AccountInfo
import com.privetec.sdk.seayooaccount.entity.ErrorResponseResult
import com.privetec.sdk.seayooaccount.mvp.IRealNameMVP
import com.privetec.sdk.seayooaccount.network.HttpProxy
import com.privetec.sdk.seayooaccount.network.IResponseResultCallBack
import com.privetec.sdk.seayooaccount.network.RequestUrl
import com.privetec.sdk.seayooaccount.network.ResponseResult
import com.privetec.sdk.seayooaccount.support.AccountApi
import com.privetec.sdk.seayooaccount.support.ClientError

class RealNameModel : BaseModel(), IRealNameMVP.Model {

    // 提交实名信息
    override suspend fun submit(
        realName: String,
        identityCard: String,
        callback: IResponseResultCallBack<AccountInfo>
    ) {

        // cacheCurAccount must be set before submit is called. The !! checks run outside the try
        // block, so a null account throws a NullPointerException to the caller and the callback is
        // never invoked.
        val vms = mapOf(
            "user_id" to AccountApi.getInstance().cacheCurAccount!!.user.userId,
            "token" to AccountApi.getInstance().cacheCurAccount!!.user.token,
            "real_name" to realName,
            "identity_card" to identityCard,
            "encrypted" to false
        )
        val url = RequestUrl.getURL(3)
        try {
            // Only the key names are logged, e.g. [user_id, token, real_name, identity_card,
            // encrypted], so the token and identity values are not written to the log.
            LogUtils.d({ "HttpProxy" }, { "post params: ${vms.keys}" })
            val response = HttpProxy.apiService.postJson(
                url,
                vms.toRequestBody(),
                HttpProxy.gameApiSpecialHeaders + ComboClient.commonHeaders
            )
            val code = response.code()
            // 非 200 时读取错误响应体
            val body = if (code != 200) {
                response.errorBody()?.string()
            } else {
                ComboClient.responseString(response)
            }
            val result = ResponseResult(code, body)
            if (result.statusCode == 200) {
                val data = result.data
                // A 200 with null or unparseable data still calls onSuccess, passing null.
                val accountInfo: AccountInfo? = if (data != null) {
                    try {
                        Gson().fromJson(data, object : TypeToken<AccountInfo>() {}.type)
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
                callback.onSuccess(accountInfo)
                return
            }
            val data = result.data
            // For non-200 codes, a null or undecodable body gives null here, which leads to the
            // generic error below.
            val error: ErrorResponseResult? = if (data != null) {
                try {
                    Gson().fromJson(data, object : TypeToken<ErrorResponseResult>() {}.type)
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
                return
            }
            // The service_unavailable code is paired with the localized combo_server_error string.
            callback.onError(
                ErrorResponseResult("service_unavailable", getStringById(R.string.combo_server_error))
            )
        } catch (e: Exception) {
            e.printStackTrace()
            val netWorkError = NetWorkError(url, e)
            callback.onError(ErrorResponseResult(ClientError.NET_ERROR.error, netWorkError.description))
            ErrorTrackingManager.captureException(Errors.create(netWorkError))
        }
    }
}
