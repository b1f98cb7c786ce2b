/*
 * Posts JSON payment requests and payment queries to the server and hands the parsed result to a
 * success or fail callback. init must be called first: it sets baseUrl and apiService, and each
 * public call builds its URL from baseUrl. requestPayment and queryPayment each pass
 * performRequest a URL, a body and a parser. A status-200 reply that parses to non-null goes to
 * success. A non-200 status or a null parse goes through handleServerError, which builds a
 * ServerError from the error body and trace header. Thrown errors become a NetWorkError.
 */
package com.privetec.sdk.seayoostore.networking

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.NetWorkError
import com.privetec.sdk.combo.model.error.cause.ServerError
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.core.networking.ApiClient
import com.privetec.sdk.core.networking.ErrorResponse
import com.privetec.sdk.core.networking.responseString
import com.privetec.sdk.core.networking.service.ApiService
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.printStackTrace
import com.privetec.sdk.core.utils.toRequestBody
import com.privetec.sdk.seayoostore.entiy.QueryPayment
import com.privetec.sdk.seayoostore.entiy.RequestPayment
import kotlinx.coroutines.CancellationException
import okhttp3.Headers
import okhttp3.ResponseBody
import retrofit2.Response

object StoreClient {
    private const val HEADER_TRACE_ID = "x-trace-id"
    private const val SERVER_VERSION = "/v1"
    private const val TAG = "StoreClient#"

    /**
     * Set only by init. Reading it earlier in requestPayment or queryPayment throws
     * UninitializedPropertyAccessException to the caller, because it is read outside
     * performRequest's try.
     */
    private lateinit var baseUrl: String
    private lateinit var apiService: ApiService

    fun init(endpoint: String) {
        // For example, endpoint "api" gives "api/v1", so requestPayment posts to
        // "api/v1/client/request-payment".
        baseUrl = "$endpoint$SERVER_VERSION"
        apiService = ApiClient.createService(ApiService::class.java)
    }

    /**
     * 功能: 请求支付信息
     * 描述: 提交支付类型和订单凭证, 服务端返回该支付方式需要传递的参数
     */
    suspend fun requestPayment(
        requestInfo: RequestPayment.Request,
        success: (RequestPayment.Response) -> Unit,
        fail: (InternalError) -> Unit,
    ) {
        val url = "$baseUrl/client/request-payment"
        val requestBody = RequestPayment.Request(
            requestInfo.orderToken,
            requestInfo.paymentMethod
        )
        // The parser captures paymentMethod so convertResponse can give the PaymentArgs adapter
        // the method whose arguments it decodes.
        val requestResponseParser: (String) -> RequestPayment.Response? = { responseString ->
            convertResponse(requestInfo.paymentMethod, responseString)
        }
        performRequest(url, requestBody, requestResponseParser, success, fail)
    }

    /**
     * 功能: 查询支付结果
     * 描述: 提交支付类型和订单凭证, 服务端返回该订单的支付状态
     */
    suspend fun queryPayment(
        requestInfo: QueryPayment.Request,
        success: (QueryPayment.Response) -> Unit,
        fail: (InternalError) -> Unit,
    ) {
        val url = "$baseUrl/client/query-payment"
        val requestBody = QueryPayment.Request(requestInfo.orderToken, requestInfo.paymentMethod)
        // Plain Gson has no custom adapter here. Gson returns null for an empty body, and
        // performRequest treats that as a server error.
        val requestResponseParser: (String) -> QueryPayment.Response? = { responseString ->
            Gson().fromJson(responseString, QueryPayment.Response::class.java)
        }
        performRequest(url, requestBody, requestResponseParser, success, fail)
    }


    /**
     * 统一的网络请求执行方法
     * @param url String 请求URL
     * @param requestInfo T 请求体
     * @param processResponse (String) -> R? 响应解析方法
     * @param success (R) -> Unit 请求成功回调
     * @param fail (InternalError) -> Unit 请求失败回调
     */
    private suspend fun <T : Any, R : Any?> performRequest(
        url: String,
        requestInfo: T,
        processResponse: (String) -> R?,
        success: (R) -> Unit,
        fail: (InternalError) -> Unit
    ) {
        // Set before success is called: what success throws is not a failure of the request.
        var succeeded = false
        try {
            // Serialising the body inside the try means a failure here is reported through fail as
            // a NetWorkError.
            val requestBody = requestInfo.toRequestBody()
            val response =
                apiService.postJson(url, requestBody, ComboClient.getDefaultHeaders())
            // Only exactly 200 counts as success, so any other 2xx status goes to
            // handleServerError.
            if (response.code() == 200) {
                val responseString = response.responseString()
                LogUtils.d({ "${TAG}performRequest" }, { "response: $responseString" })

                // A parse exception jumps to the catch and is reported as a NetWorkError. A null
                // result instead goes to handleServerError.
                val requestData = processResponse(responseString)
                if (requestData != null) {
                    succeeded = true
                    success(requestData)
                } else {
                    // On a 200 reply Retrofit's errorBody is null, so the ServerError carries
                    // empty error and message fields.
                    handleServerError(url, response, fail)
                }
            } else {
                handleServerError(url, response, fail)
            }
        } catch (t: Throwable) {
            // A cancelled caller is not told of a network failure.
            if (t is CancellationException) throw t
            printStackTrace { t }
            // Once success has been called, exceptions it throws are only printed and fail is not
            // invoked, so the caller never gets both callbacks.
            if (!succeeded) fail(Errors.create(NetWorkError(url, t)))
        }
    }

    /**
     * 处理服务端错误
     * @param url String 请求URL
     * @param response Response<ResponseBody> 服务端响应
     * @param fail (InternalError) -> Unit 请求失败回调

     */
    private fun handleServerError(
        url: String,
        response: Response<ResponseBody>,
        fail: (InternalError) -> Unit
    ) {
        val traceId = getResponseTraceId(response)
        // string() consumes the error body, so it is read once here and reused for both logging
        // and parsing.
        val errorString = response.errorBody()?.string()

        LogUtils.e({ "${TAG}handleServerError" }, { "errorBody: $errorString" })

        // Any parse failure yields null, so a malformed or missing body still produces a
        // ServerError with the status code and trace id.
        val error = try {
            errorString?.let { Gson().fromJson(it, ErrorResponse::class.java) }
        } catch (e: JsonParseException) {
            printStackTrace { e }
            null
        } catch (e: Exception) {
            printStackTrace { e }
            null
        }

        fail(convertServerError(url, response.code(), traceId, error))
    }

    /**
     * 对接口响应进行解析
     * @param paymentMethod String 支付方式
     * @param jsonData String 接口响应
     * @return RequestPayment.Response 解析后的响应
     */
    internal fun convertResponse(
        paymentMethod: String, jsonData: String
    ): RequestPayment.Response? {
        // A new Gson is built per call because the adapter depends on this call's paymentMethod.
        val gson = GsonBuilder().registerTypeAdapter(
            RequestPayment.PaymentArgs::class.java,
            RequestPayment.PaymentArgsTypeAdapter(paymentMethod)
        ).create()
        return gson.fromJson(jsonData, RequestPayment.Response::class.java)
    }

    /**
     * 转换服务端错误
     * @param url String 请求URL
     * @param statusCode Int 响应状态码
     * @param traceId String 服务端Log traceID
     * @param errorResponse ErrorResponse? 服务端错误响应
     * @return InternalError 服务端错误
     */
    private fun convertServerError(
        url: String,
        statusCode: Int,
        traceId: String,
        errorResponse: ErrorResponse? = null
    ): InternalError {
        // Missing error or message fields become empty strings rather than null.
        return Errors.create(
            ServerError(
                url,
                statusCode,
                errorResponse?.error ?: "",
                errorResponse?.message ?: "",
                traceId
            )
        )
    }

    /**
     * 提取响应的TraceID
     * @param response Response<ResponseBody> 服务端响应
     * @return String traceID
     */
    private fun getResponseTraceId(response: Response<ResponseBody>): String {
        val headers: Headers = response.headers()
        // Header names are compared case-insensitively, and the first match wins. If no name
        // matches, the trace id is "".
        for (name in headers.names()) {
            if (name.equals(HEADER_TRACE_ID, ignoreCase = true)) {
                return headers[name] ?: ""
            }
        }
        return ""
    }
}
