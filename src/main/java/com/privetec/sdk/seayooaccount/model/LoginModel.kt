/*
 * Sends the account login requests for one model object: requesting an OTP for a mobile number,
 * logging in with that OTP, and logging in with a username and password, plus storing a logged-in
 * user as a history account. Each request method builds a JSON body, posts it through
 * HttpProxy.apiService with the game-API and common headers, and branches on the HTTP status code.
 * A 200 body is parsed with Gson into the method's success type and passed to onSuccess. Any other
 * status is parsed into ErrorResponseResult for onError. Exceptions become a NET_ERROR callback
 * and a tracked error.
 */
package com.privetec.sdk.seayooaccount.model

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.privetec.sdk.combo.manager.ErrorTrackingManager
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.cause.NetWorkError
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.utils.toRequestBody
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.printStackTrace
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.entity.CreateLoginOtpSuccessResult
import com.privetec.sdk.seayooaccount.entity.ErrorResponseResult
import com.privetec.sdk.seayooaccount.entity.LoginSuccessResult
import com.privetec.sdk.seayooaccount.mvp.ILoginMVP
import com.privetec.sdk.seayooaccount.network.HttpProxy
import com.privetec.sdk.seayooaccount.network.IResponseResultCallBack
import com.privetec.sdk.seayooaccount.network.RequestUrl
import com.privetec.sdk.seayooaccount.network.ResponseResult
import com.privetec.sdk.seayooaccount.support.AccountApi
import com.privetec.sdk.seayooaccount.support.ClientError
import com.privetec.sdk.seayooaccount.utils.HistoryAccountDB

/**
 * File Description:登录Model实现类
 */
internal class LoginModel : BaseModel(), ILoginMVP.Model {

    /**
     * OTP 发送通道配置
     */
    private val privetecAccountOtpProfile: String
        get() {
            // Read from GlobalParameters on every access, with "default" passed as the fallback,
            // so getAction sends whatever value is configured at the moment of the call.
            return GlobalParameters.getStringValue(
                "privetec_account_otp_profile",
                "default"
            )
        }

    /**
     * 获取OTP，请求后台接口
     * @param mobile            地区码 + 手机号
     * @param captchaResult     图片验证码结果参数
     * @param callback          网络请求回调
     */
    override suspend fun getAction(
        mobile: String,
        captchaId: String,
        captchaResult: String?,
        callback: IResponseResultCallBack<CreateLoginOtpSuccessResult>
    ) {
        // Mutable so that captcha_result can be left out of the body, not sent as an empty value.
        val params = mutableMapOf<String, Any?>()
        params["mobile"] = mobile
        params["captcha_id"] = captchaId
        params["profile"] = privetecAccountOtpProfile
        // Only a non-blank captcha answer is sent: null, "" or "  " leave the key absent, while
        // "abcd" adds captcha_result=abcd.
        if (captchaResult.isNullOrBlank().not()) {
            params["captcha_result"] = captchaResult
        }
        // Copies the map into a read-only snapshot, which is what gets logged and serialized.
        val bodyMap = params.toMap()
        val url = RequestUrl.getURL(0)
        try {
            // Only the key names are logged, so values such as the mobile number are not written
            // by this debug line.
            LogUtils.d({ "HttpProxy post" }, { "params: ${bodyMap.keys}" })
            val response = HttpProxy.apiService.postJson(
                url,
                bodyMap.toRequestBody(),
                HttpProxy.gameApiSpecialHeaders + ComboClient.commonHeaders
            )
            // Only exactly 200 is treated as success: a 201 or 204 still goes to the error branch
            // below.
            val statusCode = response.code()
            // 非 200 时读取错误响应体
            val responseString = if (statusCode != 200) {
                response.errorBody()?.string()
            } else {
                ComboClient.responseString(response)
            }
            // Both branches read the body back through result.data, so the status stored here is
            // what selects success or error parsing.
            val result = ResponseResult(statusCode, responseString)
            if (result.statusCode == 200) {
                val data = result.data
                // A missing body or any parse failure gives null, so onSuccess can be called with
                // null and callers must handle it.
                val success: CreateLoginOtpSuccessResult? = if (data != null) {
                    try {
                        Gson().fromJson<CreateLoginOtpSuccessResult>(
                            data,
                            object : TypeToken<CreateLoginOtpSuccessResult>() {}.type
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
                // Called even when success is null, so the success callback fires for every 200
                // response.
                callback.onSuccess(success)
            } else {
                val data = result.data
                // The server's error body is parsed the same way, with any exception printed and
                // turned into null.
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
                // When the error body is absent or unparsable, the caller still gets an error:
                // "service_unavailable" with the localized combo_server_error text.
                if (error != null) {
                    callback.onError(error)
                } else {
                    callback.onError(
                        ErrorResponseResult(
                            "service_unavailable",
                            getStringById(R.string.combo_server_error)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Reached by any exception thrown inside the try, including one raised by the callback
            // itself. The callback gets a NET_ERROR built from the URL and exception before the
            // error is reported to ErrorTrackingManager.
            e.printStackTrace()
            val netError = NetWorkError(url, e)
            callback.onError(ErrorResponseResult(ClientError.NET_ERROR.error, netError.description))
            ErrorTrackingManager.captureException(Errors.create(netError))
        }
    }

    /** 使用手机号 和 OTP验证码登录 */
    override suspend fun login(
        mobile: String, // 地区码 + 手机号
        otp: String, // 服务器下发的OTP
        action: String, // 获取OTP提交的Action
        callback: IResponseResultCallBack<LoginSuccessResult>
    ) {
        // A fixed three-key body with no captcha fields; action is passed through as given, and
        // none of the three values is checked for blank.
        val bodyMap = mapOf(
            "mobile" to mobile,
            "otp" to otp,
            "action" to action
        )
        val url = RequestUrl.getURL(1)
        try {
            // Only key names are logged here, so the otp value does not appear in this line.
            LogUtils.d({ "HttpProxy post" }, { "params: ${bodyMap.keys}" })
            val response = HttpProxy.apiService.postJson(
                url,
                bodyMap.toRequestBody(),
                HttpProxy.gameApiSpecialHeaders + ComboClient.commonHeaders
            )
            val statusCode = response.code()
            // 非 200 时读取错误响应体
            val responseString = if (statusCode != 200) {
                response.errorBody()?.string()
            } else {
                ComboClient.responseString(response)
            }
            val result = ResponseResult(statusCode, responseString)
            // The status, parsing and fallback handling from here down matches getAction,
            // differing only in the success type LoginSuccessResult.
            if (result.statusCode == 200) {
                val data = result.data
                val success: LoginSuccessResult? = if (data != null) {
                    try {
                        Gson().fromJson<LoginSuccessResult>(
                            data,
                            object : TypeToken<LoginSuccessResult>() {}.type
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
                // A 200 with an empty or malformed body reaches onSuccess as null, not onError.
                callback.onSuccess(success)
            } else {
                val data = result.data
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
                // Same rule as in getAction: a server error that cannot be parsed becomes the
                // generic service_unavailable error.
                if (error != null) {
                    callback.onError(error)
                } else {
                    callback.onError(
                        ErrorResponseResult(
                            "service_unavailable",
                            getStringById(R.string.combo_server_error)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // The NET_ERROR callback is sent before tracking, so the caller is notified even if
            // captureException throws.
            e.printStackTrace()
            val errorCause = NetWorkError(url, e)
            callback.onError(
                ErrorResponseResult(
                    ClientError.NET_ERROR.error,
                    errorCause.description
                )
            )
            ErrorTrackingManager.captureException(Errors.create(errorCause))
        }
    }

    /**保存历史账号*/
    override suspend fun saveHistoryAccountData(result: LoginSuccessResult) {
        // The last-logged-in cache is updated only when saveOrUpdate returns a non-null account. A
        // null result leaves the previous cached account in place.
        HistoryAccountDB().saveOrUpdate(result.user)?.let {
            //本地缓存上次登录的账号
            AccountApi.getInstance().cacheLastLoggedInAccount = it
        }
    }

    /** 使用用户名密码登录 */
    override suspend fun loginWithPassword(
        username: String,
        password: String,
        encrypted: Boolean,
        captchaId: String,
        captchaResult: String?,
        callback: IResponseResultCallBack<LoginSuccessResult>
    ) {
        // Built like getAction's body, with a mutable map so captcha_result stays optional.
        val params = mutableMapOf<String, Any?>()
        params["username"] = username
        // The password is put in the body exactly as passed. This method does no encryption of its
        // own.
        params["password"] = password
        // Sent as a JSON boolean that tells the server how to treat the password value; this code
        // does not check that it matches the password's actual form.
        params["encrypted"] = encrypted
        params["captcha_id"] = captchaId
        // The same non-blank rule as in getAction: a blank captcha answer leaves the key absent.
        if (captchaResult.isNullOrBlank().not()) {
            params["captcha_result"] = captchaResult
        }
        val bodyMap = params.toMap()
        val url = RequestUrl.getURL(4)
        try {
            // Only key names are logged, so the password value is kept out of this debug line.
            LogUtils.d({ "HttpProxy post" }, { "params: ${bodyMap.keys}" })
            val response = HttpProxy.apiService.postJson(
                url,
                bodyMap.toRequestBody(),
                HttpProxy.gameApiSpecialHeaders + ComboClient.commonHeaders
            )
            val statusCode = response.code()
            // 非 200 时读取错误响应体
            val responseString = if (statusCode != 200) {
                response.errorBody()?.string()
            } else {
                ComboClient.responseString(response)
            }
            val result = ResponseResult(statusCode, responseString)
            // From here on the handling is the same as in login: parse LoginSuccessResult on
            // exactly 200, otherwise parse ErrorResponseResult.
            if (result.statusCode == 200) {
                val data = result.data
                val success: LoginSuccessResult? = if (data != null) {
                    try {
                        Gson().fromJson<LoginSuccessResult>(
                            data,
                            object : TypeToken<LoginSuccessResult>() {}.type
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
                // As in the other methods, a 200 with an empty or unparsable body still goes to
                // onSuccess, with null.
                callback.onSuccess(success)
            } else {
                val data = result.data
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
                // A parsed server error is passed on unchanged. Otherwise the generic
                // service_unavailable error is used.
                if (error != null) {
                    callback.onError(error)
                } else {
                    callback.onError(
                        ErrorResponseResult(
                            "service_unavailable",
                            getStringById(R.string.combo_server_error)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Same exception path as the other requests: NET_ERROR to the callback first, then the
            // tracked NetWorkError for this URL.
            e.printStackTrace()
            val netError = NetWorkError(url, e)
            callback.onError(ErrorResponseResult(ClientError.NET_ERROR.error, netError.description))
            ErrorTrackingManager.captureException(Errors.create(netError))
        }
    }
}
