/*
 * Sends account requests as JSON POSTs and turns each reply into a call on an
 * IResponseResultCallBack. The requests cover login codes, code, token, password and NVS logins,
 * real-name info, device-trust codes and grants, and captchas. Every suspend method follows the
 * same path: pick a URL from RequestUrl by a fixed index, post params through HttpProxy.apiService
 * with merged headers, then pair the status code with the body text. A 200 body is parsed into the
 * method's result type for onSuccess, and any other body is parsed into ErrorResponseResult for
 * onError. Any exception along the way becomes a NET_ERROR result plus a report to
 * ErrorTrackingManager. The object keeps no state of its own: each call builds its own Gson and
 * reads the shared HttpProxy and ComboClient values.
 */
package com.privetec.sdk.seayooaccount.network

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.privetec.sdk.combo.manager.ErrorTrackingManager
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.cause.NetWorkError
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.printStackTrace
import com.privetec.sdk.core.utils.toRequestBody
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.entity.AccountInfo
import com.privetec.sdk.seayooaccount.entity.CreateCaptchaResult
import com.privetec.sdk.seayooaccount.entity.CreateDeviceGrantOtpSuccessResult
import com.privetec.sdk.seayooaccount.entity.CreateLoginOtpSuccessResult
import com.privetec.sdk.seayooaccount.entity.ErrorResponseResult
import com.privetec.sdk.seayooaccount.entity.GrantDeviceWithOtpSuccessResult
import com.privetec.sdk.seayooaccount.entity.LoginSuccessResult
import com.privetec.sdk.seayooaccount.support.ClientError

/**
 * 与账号系统相关的网络代理
 */
object AccountClient {

    /**
     * 申请登录验证码
     */
    suspend fun createLoginOtp(
        params: Map<String, Any>,
        callback: IResponseResultCallBack<CreateLoginOtpSuccessResult>
    ) {
        // The URL is resolved before the try so the catch can name it in NetWorkError; a throw
        // from getURL itself is outside the try and reaches the caller instead of the callback.
        val url: String = RequestUrl.getURL(0)
        try {
            // Both log arguments are lambdas, so the message strings, including the whole params
            // map, are only built if LogUtils evaluates them.
            LogUtils.d({ "post" }, { "params: $params" })
            // 发送 POST 请求
            // Header maps are joined with Kotlin's Map plus, so where both maps hold the same key
            // the value from ComboClient.commonHeaders wins. The call suspends until the reply
            // arrives, and a failure thrown here is handled by the outer catch.
            val response = HttpProxy.apiService.postJson(
                url,
                params.toRequestBody(),
                HttpProxy.gameApiSpecialHeaders + ComboClient.commonHeaders,
            )
            // Only status 200 reads the body through ComboClient.responseString; any other code,
            // even 201 or 204, reads errorBody, which may be null. For example, a 400 with a JSON
            // body gives (400, that text), and a 500 with no error body gives (500, null).
            val codeAndBody = if (response.code() == 200) response.code() to
                    ComboClient.responseString(response) else (response.code() to response.errorBody()?.string())

            // ResponseResult is built from the pair, and its statusCode and data drive the branch
            // below.
            val responseResult = ResponseResult(codeAndBody.first, codeAndBody.second)

            // 判断响应码
            if (responseResult.statusCode == 200) {
                // 成功响应正常处理
                callback.onSuccess(responseResult.data?.let {
                    // A null data skips parsing, so onSuccess is called with null; the same
                    // happens when Gson fails, and Gson also returns null for an empty string, so
                    // callers must accept a null result.
                    try {
                        // The anonymous TypeToken subclass carries the full target type to Gson at
                        // runtime; a new Gson instance is built on every call.
                        Gson().fromJson<CreateLoginOtpSuccessResult>(
                            it,
                            object : TypeToken<CreateLoginOtpSuccessResult>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        // JsonSyntaxException and other Gson parse failures land here, and
                        // anything else thrown while decoding lands in the next catch. Both only
                        // log, with different prefixes, and yield null, so a bad body never
                        // reaches the outer catch.
                        printStackTrace { "fromJson error: ${e.message}" }
                        null
                    } catch (e: Exception) {
                        printStackTrace { "error: ${e.message}" }
                        null
                    }
                })
            } else {
                // 异常响应处理
                // 尝试解析错误响应
                if (responseResult.data != null) {
                    // A non-200 body is first tried as ErrorResponseResult, so server-defined
                    // error codes and messages reach the caller unchanged.
                    val errorResponse: ErrorResponseResult? = try {
                        Gson().fromJson<ErrorResponseResult>(
                            responseResult.data,
                            object : TypeToken<ErrorResponseResult>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        printStackTrace { "fromJson error: ${e.message}" }
                        null
                    } catch (e: Exception) {
                        printStackTrace { "error: ${e.message}" }
                        null
                    }
                    // Because let is inline, the return inside it is a non-local return from the
                    // whole function, which skips the generic fallback below. If parsing yielded
                    // null, the let does not run and control falls through.
                    errorResponse?.let {
                        callback.onError(it)
                        return
                    }
                }

                // 默认使用一般错误文本响应
                callback.onError(
                    ErrorResponseResult(
                        "service_unavailable",
                        getStringById(R.string.combo_server_error)
                    )
                )
            }
        } catch (e: Exception) {
            // Every exception thrown in the try lands here, including one thrown from inside
            // onSuccess or onError, so a callback that throws can be followed by a further call to
            // onError. Since CancellationException is an Exception, cancelling the coroutine
            // during postJson is reported here too.
            e.printStackTrace()
            // 处理异常
            val error = NetWorkError(url, e)
            // The error code comes from ClientError.NET_ERROR and the text from
            // NetWorkError.description, which was built from the URL and the exception.
            callback.onError(ErrorResponseResult(ClientError.NET_ERROR.error, error.description))
            // Tracking receives the same NetWorkError, wrapped by Errors.create, after the
            // callback has been told.
            ErrorTrackingManager.captureException(Errors.create(error))
        }

    }

    /**
     * 使用验证码进行登录
     */
    suspend fun loginWithOtp(
        params: Map<String, Any>,
        callback: IResponseResultCallBack<LoginSuccessResult>
    ) {
        // Index 1 of RequestUrl selects this endpoint; the steps below repeat createLoginOtp and
        // differ only in the parsed type, LoginSuccessResult.
        val url: String = RequestUrl.getURL(1)
        try {
            LogUtils.d({ "post" }, { "params: $params" })
            // 发送 POST 请求
            val response = HttpProxy.apiService.postJson(
                url,
                params.toRequestBody(),
                HttpProxy.gameApiSpecialHeaders + ComboClient.commonHeaders,
            )
            // Worked case: a 429 with a JSON error body becomes (429, body) and goes to the error
            // branch, while a 200 becomes (200, text read through ComboClient.responseString).
            val codeAndBody = if (response.code() == 200) response.code() to
                    ComboClient.responseString(response) else (response.code() to response.errorBody()?.string())

            val responseResult = ResponseResult(codeAndBody.first, codeAndBody.second)

            // 判断响应码
            if (responseResult.statusCode == 200) {
                // 成功响应正常处理

                callback.onSuccess(
                    responseResult.data?.let {
                        // A 200 whose body cannot be read as LoginSuccessResult still calls
                        // onSuccess, with null, not onError, so login callers must handle a null
                        // result.
                        try {
                            Gson().fromJson<LoginSuccessResult>(
                                it,
                                object : TypeToken<LoginSuccessResult>() {}.type
                            )
                        } catch (e: JsonParseException) {
                            printStackTrace { "fromJson error: ${e.message}" }
                            null
                        } catch (e: Exception) {
                            printStackTrace { "error: ${e.message}" }
                            null
                        }
                    }

                )
            } else {
                // 异常响应处理
                // 尝试解析错误响应
                if (responseResult.data != null) {
                    // Every method parses its errors into the same ErrorResponseResult type, so
                    // downstream error handling can be shared.
                    val errorResponse: ErrorResponseResult? = try {
                        Gson().fromJson<ErrorResponseResult>(
                            responseResult.data,
                            object : TypeToken<ErrorResponseResult>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        printStackTrace { "fromJson error: ${e.message}" }
                        null
                    } catch (e: Exception) {
                        printStackTrace { "error: ${e.message}" }
                        null
                    }
                    errorResponse?.let {
                        callback.onError(it)
                        // A non-local return leaves loginWithOtp here, so the service_unavailable
                        // fallback is not also sent.
                        return
                    }
                }

                // 默认使用一般错误文本响应
                callback.onError(
                    ErrorResponseResult(
                        "service_unavailable",
                        getStringById(R.string.combo_server_error)
                    )
                )
            }
        } catch (e: Exception) {
            // Timeouts and connection failures from postJson are caught here and become a
            // NET_ERROR result for the callback.
            e.printStackTrace()
            // 处理异常
            val error = NetWorkError(url, e)
            callback.onError(ErrorResponseResult(ClientError.NET_ERROR.error, error.description))
            // The error is reported after the callback, wrapped by Errors.create.
            ErrorTrackingManager.captureException(Errors.create(error))
        }
    }

    /**
     * 使用 loginToken 进行登录
     */
    suspend fun verifyLoginToken(
        params: Map<String, Any>,
        callback: IResponseResultCallBack<LoginSuccessResult>
    ) {
        // Index 2 selects this endpoint; the request and reply handling match loginWithOtp, and
        // this method also decodes LoginSuccessResult, so one callback type can serve both.
        val url: String = RequestUrl.getURL(2)
        try {
            LogUtils.d({ "post" }, { "params: $params" })
            // 发送 POST 请求
            // toRequestBody serializes params, which is the same map logged just above.
            val response = HttpProxy.apiService.postJson(
                url,
                params.toRequestBody(),
                HttpProxy.gameApiSpecialHeaders + ComboClient.commonHeaders,
            )
            // The body is read once here, because OkHttp's string() consumes the stream; the text
            // must therefore be kept in the pair rather than read again.
            val codeAndBody = if (response.code() == 200) response.code() to
                    ComboClient.responseString(response) else (response.code() to response.errorBody()?.string())

            val responseResult = ResponseResult(codeAndBody.first, codeAndBody.second)

            // 判断响应码
            if (responseResult.statusCode == 200) {
                // 成功响应正常处理
                callback.onSuccess(
                    responseResult.data?.let {
                        // Parse failures never escape, because both catches return null; a
                        // malformed 200 reply therefore reaches onSuccess as null.
                        try {
                            Gson().fromJson<LoginSuccessResult>(
                                it,
                                object : TypeToken<LoginSuccessResult>() {}.type
                            )
                        } catch (e: JsonParseException) {
                            printStackTrace { "fromJson error: ${e.message}" }
                            null
                        } catch (e: Exception) {
                            printStackTrace { "error: ${e.message}" }
                            null
                        }
                    }
                )
            } else {
                // 异常响应处理
                // 尝试解析错误响应
                if (responseResult.data != null) {
                    // This parse is only attempted when data is non-null; a non-200 reply with no
                    // error body goes straight to the generic service_unavailable result.
                    val errorResponse: ErrorResponseResult? = try {
                        Gson().fromJson<ErrorResponseResult>(
                            responseResult.data,
                            object : TypeToken<ErrorResponseResult>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        printStackTrace { "fromJson error: ${e.message}" }
                        null
                    } catch (e: Exception) {
                        printStackTrace { "error: ${e.message}" }
                        null
                    }
                    errorResponse?.let {
                        callback.onError(it)
                        // Returning from verifyLoginToken here keeps the generic error from being
                        // delivered as a second onError.
                        return
                    }
                }

                // 默认使用一般错误文本响应
                callback.onError(
                    ErrorResponseResult(
                        "service_unavailable",
                        getStringById(R.string.combo_server_error)
                    )
                )
            }
        } catch (e: Exception) {
            // The stack trace is printed first, then the same NET_ERROR path as the other methods
            // follows.
            e.printStackTrace()
            // 处理异常
            val error = NetWorkError(url, e)
            callback.onError(ErrorResponseResult(ClientError.NET_ERROR.error, error.description))
            ErrorTrackingManager.captureException(Errors.create(error))
        }
    }


    /**
     * 设置实名信息
     *
     */
    suspend fun realName(
        params: Map<String, Any>,
        callback: IResponseResultCallBack<AccountInfo>
    ) {
        // Index 3 selects this endpoint; unlike the login calls, a 200 reply here decodes to
        // AccountInfo.
        val url: String = RequestUrl.getURL(3)
        try {
            LogUtils.d({ "post" }, { "params: $params" })
            // 发送 POST 请求
            val response = HttpProxy.apiService.postJson(
                url,
                params.toRequestBody(),
                HttpProxy.gameApiSpecialHeaders + ComboClient.commonHeaders,
            )
            // Status 200 is the only success code; any other, even another 2xx, takes the error
            // branch.
            val codeAndBody = if (response.code() == 200) response.code() to
                    ComboClient.responseString(response) else (response.code() to response.errorBody()?.string())

            val responseResult = ResponseResult(codeAndBody.first, codeAndBody.second)

            // 判断响应码
            if (responseResult.statusCode == 200) {
                // 成功响应正常处理
                callback.onSuccess(responseResult.data?.let {
                    try {
                        // The decoded AccountInfo goes to onSuccess, or null if data was null,
                        // empty or unparseable.
                        Gson().fromJson<AccountInfo>(
                            it,
                            object : TypeToken<AccountInfo>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        printStackTrace { "fromJson error: ${e.message}" }
                        null
                    } catch (e: Exception) {
                        printStackTrace { "error: ${e.message}" }
                        null
                    }
                })
            } else {
                // 异常响应处理
                // 尝试解析错误响应
                if (responseResult.data != null) {
                    // For example, a 422 whose body parses to an ErrorResponseResult is delivered
                    // as is. A 502 whose body is not JSON makes Gson throw, the catches return
                    // null, and the generic result with the combo_server_error string is sent
                    // instead.
                    val errorResponse: ErrorResponseResult? = try {
                        Gson().fromJson<ErrorResponseResult>(
                            responseResult.data,
                            object : TypeToken<ErrorResponseResult>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        printStackTrace { "fromJson error: ${e.message}" }
                        null
                    } catch (e: Exception) {
                        printStackTrace { "error: ${e.message}" }
                        null
                    }
                    errorResponse?.let {
                        callback.onError(it)
                        return
                    }
                }

                // 默认使用一般错误文本响应
                callback.onError(
                    ErrorResponseResult(
                        "service_unavailable",
                        getStringById(R.string.combo_server_error)
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // 处理异常
            val error = NetWorkError(url, e)
            // The result is built from the NET_ERROR code and the NetWorkError text, the same
            // ErrorResponseResult shape the server error branch delivers.
            callback.onError(ErrorResponseResult(ClientError.NET_ERROR.error, error.description))
            ErrorTrackingManager.captureException(Errors.create(error))
        }
    }


    /**
     * 使用密码进行登录
     */
    suspend fun loginWithPassword(
        params: Map<String, Any>,
        callback: IResponseResultCallBack<LoginSuccessResult>
    ) {
        // Index 4 selects this endpoint; the method posts params and, on 200, decodes
        // LoginSuccessResult like the other login methods.
        val url: String = RequestUrl.getURL(4)
        try {
            LogUtils.d({ "post" }, { "params: $params" })
            // 发送 POST 请求
            // The merged headers are the same as in every method: gameApiSpecialHeaders first,
            // with commonHeaders overriding any duplicate key.
            val response = HttpProxy.apiService.postJson(
                url,
                params.toRequestBody(),
                HttpProxy.gameApiSpecialHeaders + ComboClient.commonHeaders,
            )
            // The pair is a Pair<Int, String?>; the code is kept alongside the text because
            // ResponseResult needs both.
            val codeAndBody = if (response.code() == 200) response.code() to
                    ComboClient.responseString(response) else (response.code() to response.errorBody()?.string())

            val responseResult = ResponseResult(codeAndBody.first, codeAndBody.second)

            // 判断响应码
            if (responseResult.statusCode == 200) {
                // 成功响应正常处理
                callback.onSuccess(
                    responseResult.data?.let {
                        try {
                            // Gson parse errors and any other exception during decoding are both
                            // logged and turned into null.
                            Gson().fromJson<LoginSuccessResult>(
                                it,
                                object : TypeToken<LoginSuccessResult>() {}.type
                            )
                        } catch (e: JsonParseException) {
                            printStackTrace { "fromJson error: ${e.message}" }
                            null
                        } catch (e: Exception) {
                            printStackTrace { "error: ${e.message}" }
                            null
                        }
                    }
                )
            } else {
                // 异常响应处理
                // 尝试解析错误响应
                if (responseResult.data != null) {
                    // Error-body decoding mirrors the success branch but targets
                    // ErrorResponseResult.
                    val errorResponse: ErrorResponseResult? = try {
                        Gson().fromJson<ErrorResponseResult>(
                            responseResult.data,
                            object : TypeToken<ErrorResponseResult>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        printStackTrace { "fromJson error: ${e.message}" }
                        null
                    } catch (e: Exception) {
                        printStackTrace { "error: ${e.message}" }
                        null
                    }
                    // A parsed error ends the method here; only a null result continues to the
                    // generic fallback.
                    errorResponse?.let {
                        callback.onError(it)
                        return
                    }
                }

                // 默认使用一般错误文本响应
                callback.onError(
                    ErrorResponseResult(
                        "service_unavailable",
                        getStringById(R.string.combo_server_error)
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // 处理异常
            val error = NetWorkError(url, e)
            callback.onError(ErrorResponseResult(ClientError.NET_ERROR.error, error.description))
            // Tracking gets the NetWorkError wrapped by Errors.create, after the callback has
            // already received its result.
            ErrorTrackingManager.captureException(Errors.create(error))
        }
    }

    /**
     * 申请设备信任验证码
     */
    suspend fun createDeviceGrantOtp(
        params: Map<String, Any>,
        callback: IResponseResultCallBack<CreateDeviceGrantOtpSuccessResult>
    ) {
        // Index 5 selects this endpoint; a 200 reply decodes to CreateDeviceGrantOtpSuccessResult.
        val url: String = RequestUrl.getURL(5)
        try {
            LogUtils.d({ "post" }, { "params: $params" })
            // 发送 POST 请求
            val response = HttpProxy.apiService.postJson(
                url,
                params.toRequestBody(),
                HttpProxy.gameApiSpecialHeaders + ComboClient.commonHeaders,
            )
            // Non-200 replies read errorBody; if the server sent none, data is null and the
            // generic error is used.
            val codeAndBody = if (response.code() == 200) response.code() to
                    ComboClient.responseString(response) else (response.code() to response.errorBody()?.string())

            val responseResult = ResponseResult(codeAndBody.first, codeAndBody.second)

            // 判断响应码
            if (responseResult.statusCode == 200) {
                // 成功响应正常处理

                callback.onSuccess(responseResult.data?.let {
                    try {
                        // On the normal path one callback method runs per reply: onSuccess here,
                        // possibly with null, or a single onError in the else branch.
                        Gson().fromJson<CreateDeviceGrantOtpSuccessResult>(
                            it,
                            object : TypeToken<CreateDeviceGrantOtpSuccessResult>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        printStackTrace { "fromJson error: ${e.message}" }
                        null
                    } catch (e: Exception) {
                        printStackTrace { "error: ${e.message}" }
                        null
                    }
                })
            } else {
                // 异常响应处理
                // 尝试解析错误响应
                if (responseResult.data != null) {
                    val errorResponse: ErrorResponseResult? = try {
                        Gson().fromJson<ErrorResponseResult>(
                            responseResult.data,
                            object : TypeToken<ErrorResponseResult>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        printStackTrace { "fromJson error: ${e.message}" }
                        null
                    } catch (e: Exception) {
                        printStackTrace { "error: ${e.message}" }
                        null
                    }
                    // The method stops here when the error body parsed; otherwise the generic
                    // result follows.
                    errorResponse?.let {
                        callback.onError(it)
                        return
                    }
                }

                // 默认使用一般错误文本响应
                callback.onError(
                    ErrorResponseResult(
                        "service_unavailable",
                        getStringById(R.string.combo_server_error)
                    )
                )
            }
        } catch (e: Exception) {
            // This catch covers failures that occur before any reply exists, such as connection
            // errors thrown by postJson.
            e.printStackTrace()
            // 处理异常
            val error = NetWorkError(url, e)
            callback.onError(ErrorResponseResult(ClientError.NET_ERROR.error, error.description))
            ErrorTrackingManager.captureException(Errors.create(error))
        }

    }


    /**
     * 使用验证码设置信任设备
     */
    suspend fun grantDeviceWithOtp(
        params: Map<String, Any>,
        callback: IResponseResultCallBack<GrantDeviceWithOtpSuccessResult>
    ) {
        // Index 6 selects this endpoint; a 200 reply decodes to GrantDeviceWithOtpSuccessResult.
        val url: String = RequestUrl.getURL(6)
        try {
            LogUtils.d({ "post" }, { "params: $params" })
            // 发送 POST 请求
            val response = HttpProxy.apiService.postJson(
                url,
                params.toRequestBody(),
                HttpProxy.gameApiSpecialHeaders + ComboClient.commonHeaders,
            )
            val codeAndBody = if (response.code() == 200) response.code() to
                    ComboClient.responseString(response) else (response.code() to response.errorBody()?.string())

            val responseResult = ResponseResult(codeAndBody.first, codeAndBody.second)

            // 判断响应码
            if (responseResult.statusCode == 200) {
                // 成功响应正常处理
                callback.onSuccess(responseResult.data?.let {
                    try {
                        // The TypeToken keeps the target type at runtime; a JSON value of the
                        // wrong type surfaces as a JsonParseException subclass and yields null.
                        Gson().fromJson<GrantDeviceWithOtpSuccessResult>(
                            it,
                            object : TypeToken<GrantDeviceWithOtpSuccessResult>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        printStackTrace { "fromJson error: ${e.message}" }
                        null
                    } catch (e: Exception) {
                        printStackTrace { "error: ${e.message}" }
                        null
                    }
                })
            } else {
                // 异常响应处理
                // 尝试解析错误响应
                if (responseResult.data != null) {
                    // The fallback order is the same as in the other methods: the parsed server
                    // error first, then the generic service_unavailable result.
                    val errorResponse: ErrorResponseResult? = try {
                        Gson().fromJson<ErrorResponseResult>(
                            responseResult.data,
                            object : TypeToken<ErrorResponseResult>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        printStackTrace { "fromJson error: ${e.message}" }
                        null
                    } catch (e: Exception) {
                        printStackTrace { "error: ${e.message}" }
                        null
                    }
                    errorResponse?.let {
                        callback.onError(it)
                        return
                    }
                }

                // 默认使用一般错误文本响应
                callback.onError(
                    ErrorResponseResult(
                        "service_unavailable",
                        getStringById(R.string.combo_server_error)
                    )
                )
            }
        } catch (e: Exception) {
            // Exceptions from the callbacks themselves also arrive here, since the callbacks run
            // inside the try.
            e.printStackTrace()
            // 处理异常
            val error = NetWorkError(url, e)
            callback.onError(ErrorResponseResult(ClientError.NET_ERROR.error, error.description))
            ErrorTrackingManager.captureException(Errors.create(error))
        }
    }

    /**
     * 使用 NVS 方式登录
     */
    suspend fun loginWithNvs(
        params: Map<String, Any>,
        callback: IResponseResultCallBack<LoginSuccessResult>
    ) {
        // Index 7 selects this endpoint; this is another login path, so its 200 body decodes to
        // LoginSuccessResult.
        val url: String = RequestUrl.getURL(7)
        try {
            LogUtils.d({ "post" }, { "params: $params" })
            // 发送 POST 请求
            val response = HttpProxy.apiService.postJson(
                url,
                params.toRequestBody(),
                HttpProxy.gameApiSpecialHeaders + ComboClient.commonHeaders,
            )
            // Success text and error text come from different parts of the Retrofit response:
            // ComboClient.responseString for 200, errorBody otherwise.
            val codeAndBody = if (response.code() == 200) response.code() to
                    ComboClient.responseString(response) else (response.code() to response.errorBody()?.string())

            val responseResult = ResponseResult(codeAndBody.first, codeAndBody.second)

            // 判断响应码
            if (responseResult.statusCode == 200) {
                // 成功响应正常处理
                callback.onSuccess(responseResult.data?.let {
                    try {
                        // A null or empty data, or a body that Gson rejects, leads to
                        // onSuccess(null).
                        Gson().fromJson<LoginSuccessResult>(
                            it,
                            object : TypeToken<LoginSuccessResult>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        printStackTrace { "fromJson error: ${e.message}" }
                        null
                    } catch (e: Exception) {
                        printStackTrace { "error: ${e.message}" }
                        null
                    }
                }
                )
            } else {
                // 异常响应处理
                // 尝试解析错误响应
                if (responseResult.data != null) {
                    val errorResponse: ErrorResponseResult? = try {
                        Gson().fromJson<ErrorResponseResult>(
                            responseResult.data,
                            object : TypeToken<ErrorResponseResult>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        printStackTrace { "fromJson error: ${e.message}" }
                        null
                    } catch (e: Exception) {
                        printStackTrace { "error: ${e.message}" }
                        null
                    }
                    // let runs only for a non-null errorResponse and returns from loginWithNvs.
                    errorResponse?.let {
                        callback.onError(it)
                        return
                    }
                }

                // 默认使用一般错误文本响应
                callback.onError(
                    ErrorResponseResult(
                        "service_unavailable",
                        getStringById(R.string.combo_server_error)
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // 处理异常
            val error = NetWorkError(url, e)
            callback.onError(ErrorResponseResult(ClientError.NET_ERROR.error, error.description))
            // The error is reported last, after onError has been called.
            ErrorTrackingManager.captureException(Errors.create(error))
        }
    }

    /**
     * 申请识别验证码
     */
    suspend fun createCaptcha(
        params: Map<String, Any>,
        callback: IResponseResultCallBack<CreateCaptchaResult>
    ) {
        // Index 8 selects this endpoint; a 200 reply decodes to CreateCaptchaResult.
        val url: String = RequestUrl.getURL(8)
        try {
            LogUtils.d({ "post" }, { "params: $params" })
            // 发送 POST 请求
            // postJson suspends the coroutine; the function returns only after the reply has been
            // handled or the catch has run.
            val response = HttpProxy.apiService.postJson(
                url,
                params.toRequestBody(),
                HttpProxy.gameApiSpecialHeaders + ComboClient.commonHeaders,
            )
            // A 200 reply becomes (200, responseString text); any other code pairs with the error
            // body text or null.
            val codeAndBody = if (response.code() == 200) response.code() to
                    ComboClient.responseString(response) else (response.code() to response.errorBody()?.string())

            val responseResult = ResponseResult(codeAndBody.first, codeAndBody.second)

            // 判断响应码
            if (responseResult.statusCode == 200) {
                // 成功响应正常处理

                callback.onSuccess(responseResult.data?.let {
                    try {
                        // Parsing and null handling match createLoginOtp: failures are logged and
                        // become null.
                        Gson().fromJson<CreateCaptchaResult>(
                            it,
                            object : TypeToken<CreateCaptchaResult>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        printStackTrace { "fromJson error: ${e.message}" }
                        null
                    } catch (e: Exception) {
                        printStackTrace { "error: ${e.message}" }
                        null
                    }
                })
            } else {
                // 异常响应处理
                // 尝试解析错误响应
                if (responseResult.data != null) {
                    // Only error bodies that deserialize to ErrorResponseResult are passed
                    // through; anything else is replaced by the generic error.
                    val errorResponse: ErrorResponseResult? = try {
                        Gson().fromJson<ErrorResponseResult>(
                            responseResult.data,
                            object : TypeToken<ErrorResponseResult>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        printStackTrace { "fromJson error: ${e.message}" }
                        null
                    } catch (e: Exception) {
                        printStackTrace { "error: ${e.message}" }
                        null
                    }
                    // The parsed server error is delivered and the method returns, so the callback
                    // sees a single onError.
                    errorResponse?.let {
                        callback.onError(it)
                        return
                    }
                }

                // 默认使用一般错误文本响应
                callback.onError(
                    ErrorResponseResult(
                        "service_unavailable",
                        getStringById(R.string.combo_server_error)
                    )
                )
            }
        } catch (e: Exception) {
            // Any failure in the request, or in the callbacks, ends in the NET_ERROR result below.
            e.printStackTrace()
            // 处理异常
            val error = NetWorkError(url, e)
            callback.onError(ErrorResponseResult(ClientError.NET_ERROR.error, error.description))
            // As the last step of the shared pattern, the same NetWorkError goes to
            // ErrorTrackingManager after the callback has been told.
            ErrorTrackingManager.captureException(Errors.create(error))
        }
    }
}
