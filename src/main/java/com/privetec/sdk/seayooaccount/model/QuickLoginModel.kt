/*
 * Sends a quick-login request carrying a provider name and a credential, turns the HTTP reply into
 * a success or error callback, and stores a logged-in user in the local account history.
 * loginWithNvs posts to the endpoint from RequestUrl.getURL(7). When the code is not 200 it reads
 * errorBody, then wraps the code and body in ResponseResult before decoding. Exceptions thrown
 * during the request go through the same callback and are also sent to ErrorTrackingManager.
 * saveHistoryAccountData is called on its own, with a LoginSuccessResult the caller already holds.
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
import com.privetec.sdk.seayooaccount.entity.Credential
import com.privetec.sdk.seayooaccount.entity.ErrorResponseResult
import com.privetec.sdk.seayooaccount.entity.LoginSuccessResult
import com.privetec.sdk.seayooaccount.mvp.IQuickLoginMVP
import com.privetec.sdk.seayooaccount.network.HttpProxy
import com.privetec.sdk.seayooaccount.network.IResponseResultCallBack
import com.privetec.sdk.seayooaccount.network.RequestUrl
import com.privetec.sdk.seayooaccount.network.ResponseResult
import com.privetec.sdk.seayooaccount.support.AccountApi
import com.privetec.sdk.seayooaccount.support.ClientError
import com.privetec.sdk.seayooaccount.utils.HistoryAccountDB

class QuickLoginModel : BaseModel(), IQuickLoginMVP.Model {

    override suspend fun loginWithNvs(
        provider: String,
        credential: Credential,
        callback: IResponseResultCallBack<LoginSuccessResult>
    ) {
        val vms = mapOf(
            "provider" to provider,
            "credential" to credential
        )
        val url = RequestUrl.getURL(7)
        try {
            // Only the key names are logged, e.g. [provider, credential], so the credential
            // contents never reach the log.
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
                // A 200 whose data is null or fails to parse still goes to onSuccess, passing
                // null, so callers must handle a null result on the success path.
                val success: LoginSuccessResult? = if (data != null) {
                    try {
                        Gson().fromJson(data, object : TypeToken<LoginSuccessResult>() {}.type)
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
            val data = result.data
            // Any non-200 status is decoded as an ErrorResponseResult; null data or a parse
            // failure yields null here.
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
            // When the error body cannot be decoded, the fallback is a fixed service_unavailable
            // code with the localized combo_server_error text.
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



    // 保存历史登陆账号到本地
    override suspend fun saveHistoryAccountData(result: LoginSuccessResult) {
        // saveOrUpdate may return null, and only a non-null account replaces AccountApi's cached
        // last logged-in account. A save that returns null leaves the previous cached value in
        // place.
        result.user.let {
            HistoryAccountDB().saveOrUpdate(it)?.let { account ->
                AccountApi.getInstance().cacheLastLoggedInAccount = account
            }
        }
    }
}
