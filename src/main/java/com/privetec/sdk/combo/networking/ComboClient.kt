/*
 * Sends the SDK's client requests to a single server as suspend functions and turns each reply
 * into a model object or an InternalError. init must run before any other call, because it fills
 * the lateinit fields that every URL and header reads. Each request goes to apiService, then to
 * processResponse, whose onSuccess lambda parses the body with Gson. The caller then returns the
 * Success value or throws the Fail error, and one shared catch pattern keeps InternalError and
 * cancellation but wraps anything else as a NetWorkError. Private converters map SDK-side
 * credentials and store and ad contexts into request models, and map response models back into SDK
 * types.
 */
package com.privetec.sdk.combo.networking

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.privetec.sdk.SDK_VERSION
import com.privetec.sdk.combo.manager.PushManager
import com.privetec.sdk.combo.model.InternalResult
import com.privetec.sdk.combo.model.account.BiliBiliCredential
import com.privetec.sdk.combo.model.account.CoolpadCredential
import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.account.DouyinCredential
import com.privetec.sdk.combo.model.account.GuestCredential
import com.privetec.sdk.combo.model.account.HonorCredential
import com.privetec.sdk.combo.model.account.HuaweiCredential
import com.privetec.sdk.combo.model.account.JuefengCredential
import com.privetec.sdk.combo.model.account.LeiDianCredential
import com.privetec.sdk.combo.model.account.LenovoCredential
import com.privetec.sdk.combo.model.account.M4399Credential
import com.privetec.sdk.combo.model.account.MaowoCredential
import com.privetec.sdk.combo.model.account.MeituoCredential
import com.privetec.sdk.combo.model.account.MeizuCredential
import com.privetec.sdk.combo.model.account.NubiaCredential
import com.privetec.sdk.combo.model.account.OppoCredential
import com.privetec.sdk.combo.model.account.PrivetecCredential
import com.privetec.sdk.combo.model.account.TapTapCredential
import com.privetec.sdk.combo.model.account.UCCredential
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.model.account.VivoCredential
import com.privetec.sdk.combo.model.account.XiaomiCredential
import com.privetec.sdk.combo.model.account.YingYongBaoCredential
import com.privetec.sdk.combo.model.ad.AdContext
import com.privetec.sdk.combo.model.ad.AdInfo
import com.privetec.sdk.combo.model.ad.TopOnContext
import com.privetec.sdk.combo.model.anns.CheckAnnouncementsResult
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.InvalidArgumentsError
import com.privetec.sdk.combo.model.error.cause.NetWorkError
import com.privetec.sdk.combo.model.error.cause.ServerError
import com.privetec.sdk.combo.model.gamer.GotoLink
import com.privetec.sdk.combo.model.gamer.LinkType
import com.privetec.sdk.combo.model.gamer.OpenWith
import com.privetec.sdk.combo.model.gamer.ShortLinkConfig
import com.privetec.sdk.combo.model.payment.BiliBiliPurchaseOptions
import com.privetec.sdk.combo.model.payment.CoolpadPurchaseOptions
import com.privetec.sdk.combo.model.payment.DouyinPurchaseOptions
import com.privetec.sdk.combo.model.payment.DouyinStoreContext
import com.privetec.sdk.combo.model.payment.HonorPurchaseOptions
import com.privetec.sdk.combo.model.payment.HuaWeiPurchaseOptions
import com.privetec.sdk.combo.model.payment.JuefengPurchaseOptions
import com.privetec.sdk.combo.model.payment.LeiDianPurchaseOptions
import com.privetec.sdk.combo.model.payment.LenovoPurchaseOptions
import com.privetec.sdk.combo.model.payment.MaowoPurchaseOptions
import com.privetec.sdk.combo.model.payment.MeituoPurchaseOptions
import com.privetec.sdk.combo.model.payment.MeizuPurchaseOptions
import com.privetec.sdk.combo.model.payment.MeizuStoreContext
import com.privetec.sdk.combo.model.payment.NubiaPurchaseOptions
import com.privetec.sdk.combo.model.payment.NubiaStoreContext
import com.privetec.sdk.combo.model.payment.OppoPurchaseOptions
import com.privetec.sdk.combo.model.payment.Order
import com.privetec.sdk.combo.model.payment.PurchaseOptions
import com.privetec.sdk.combo.model.payment.PrivetecPurchaseOptions
import com.privetec.sdk.combo.model.payment.StoreConfirmOrderResult
import com.privetec.sdk.combo.model.payment.StoreContext
import com.privetec.sdk.combo.model.payment.UCPurchaseOptions
import com.privetec.sdk.combo.model.payment.UCStoreContext
import com.privetec.sdk.combo.model.payment.VivoPurchaseOptions
import com.privetec.sdk.combo.model.payment.XiaomiPurchaseOptions
import com.privetec.sdk.combo.model.payment.YingYongBaoPurchaseOptions
import com.privetec.sdk.combo.model.payment.YingYongBaoStoreContext
import com.privetec.sdk.combo.networking.model.ConfirmOrder
import com.privetec.sdk.combo.networking.model.CreateComplainTicket
import com.privetec.sdk.combo.networking.model.CreateGiftCodeTicket
import com.privetec.sdk.combo.networking.model.GetGotoLink
import com.privetec.sdk.combo.networking.model.GetShortLinkConfig
import com.privetec.sdk.combo.networking.model.LinkIdentity
import com.privetec.sdk.combo.networking.model.RedeemGiftCode
import com.privetec.sdk.combo.networking.model.RequestAdImpression
import com.privetec.sdk.combo.networking.model.RequestRewardedAd
import com.privetec.sdk.combo.networking.model.ServerAdContext
import com.privetec.sdk.combo.networking.model.ServerTopOnContext
import com.privetec.sdk.combo.networking.model.SignIn
import com.privetec.sdk.combo.networking.model.VerifyAdImpression
import com.privetec.sdk.combo.utils.LoadingDialogUtil
import com.privetec.sdk.combo.utils.Variant
import com.privetec.sdk.combo.utils.versionedModuleNames
import com.privetec.sdk.core.networking.ApiClient
import com.privetec.sdk.core.networking.service.ApiService
import com.privetec.sdk.core.utils.AppUtils
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.core.utils.DeviceUtils
import com.privetec.sdk.core.utils.LanguageLocalization
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.printStackTrace
import com.privetec.sdk.core.utils.resumeIfActive
import com.privetec.sdk.core.utils.toRequestBody
import com.privetec.sdk.core.utils.urlEncode

import java.io.IOException
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Credentials
import okhttp3.ResponseBody

import retrofit2.Response

internal object ComboClient {
    /**
     * Prefix for the first lambda of each LogUtils.d call, so log entries read as this tag
     * followed by the method name.
     */
    private const val tag = "HttpClient#"
    /**
     * init falls back to this when its endpoint argument is null or empty.
     */
    private const val defaultEndPoint = "https://api.sdk-vendor.example"
    /**
     * Inserted between the endpoint and each client path. For example, endpoint E gives
     * E/v1/client/sign-in. getGamerLinkConfig is the only method that does not use it.
     */
    private const val serverVersion = "/v1"

    /**
     * These lateinit fields are set only by init. Reading any of them first, through a URL,
     * getDefaultHeaders or commonHeaders, throws Kotlin's UninitializedPropertyAccessException.
     */
    private lateinit var endpoint: String
    private lateinit var gameId: String
    private lateinit var publishableKey: String
    private lateinit var distro: String
    private lateinit var unitySdkVersion: String
    private lateinit var unityVersion: String
    private lateinit var apiService: ApiService

    fun init(endpoint: String?, gameId: String, publishableKey: String, distro: String, extra: Map<String, Any?>) {
        // Both null and "" select defaultEndPoint, because takeIf turns "" into null before the
        // elvis runs. No check is made on a non-empty value, so a trailing slash would be copied
        // into every URL.
        this.endpoint = endpoint?.takeIf { it.isNotEmpty() } ?: defaultEndPoint
        this.gameId = gameId
        this.publishableKey = publishableKey
        this.distro = distro
        // The value is kept only when the key exists and holds a String. A missing key, a null
        // value or a non-String value all leave "". The two version fields feed the x-sdk-version
        // header.
        this.unitySdkVersion = extra["combo_sdk_unity_version"] as? String ?: ""
        this.unityVersion = extra["unity_version"] as? String ?: ""
        // Creates a new service on each init. Calls made after a second init use the new service
        // and the new endpoint and keys.
        this.apiService = ApiClient.createService(ApiService::class.java)
    }

    /**
     * Builds an HTTP Basic header from gameId as the user name and publishableKey as the password,
     * base64-encoded by OkHttp's Credentials.basic. The header goes only through
     * getDefaultHeaders, never through commonHeaders alone.
     */
    private fun getComboSpecialHeaders(): Map<String, String> {
        return mapOf(
            "Authorization" to Credentials.basic(gameId, publishableKey)
        )
    }

    /**
     * With Map plus, a key in the right-hand map would win. commonHeaders sets no Authorization
     * key, so the basic-auth value always survives. Every request method here passes this map.
     */
    fun getDefaultHeaders(): Map<String, String> {
        return getComboSpecialHeaders() + commonHeaders
    }

    /**
     * This is a getter, so the whole map is rebuilt on every read. The timestamp, language and
     * device values are therefore current for each request rather than fixed at init. The two !!
     * reads throw a NullPointerException if the application context provider has no context yet.
     */
    val commonHeaders: Map<String, String> get() {
        val lang = LanguageLocalization.getLanguageCode()
        // Example: if currentTimeMillis returns 12_345_678, the integer division gives
        // x-timestamp-unix "12345". If init found no version extras, the last two slots of
        // x-sdk-version are empty, so the value ends with nothing after each of those two slashes.
        val headers = hashMapOf(
            "Accept-Language" to lang,
            "x-timestamp-unix" to (System.currentTimeMillis() / 1000).toString(),
            "x-game-distro" to distro,
            "x-game-platform" to "android",
            "x-sdk-version" to "combo-sdk-android/${SDK_VERSION} $versionedModuleNames combo-sdk-unity/${unitySdkVersion} (unity/${unityVersion})",
            "x-bundle-version" to AppUtils.getVersionName(ApplicationContextProvider.autoContext!!),
            "x-bundle-id" to ApplicationContextProvider.autoContext!!.packageName,
            "x-device-id" to DeviceUtils.getDeviceId(),
            "x-device-name" to AppUtils.getDeviceName().urlEncode(),
            "x-device-model" to AppUtils.getDeviceModel().urlEncode(),
            "x-os-type" to "Android",
            "x-os-version" to AppUtils.getOsVersion()
        )

        // The variant headers are added only when a value exists. With no variant, neither key
        // appears, instead of appearing with an empty value. The map is a mutable hashMapOf, which
        // is why these puts after construction are possible.
        Variant.getVariant()?.let { headers["x-game-variant"] = it }
        Variant.getSubvariant()?.let { headers["x-game-subvariant"] = it }

        LogUtils.d({ "${tag}getCommonHeaders" }, { "Accept-Language: $lang" })

        return headers
    }

    /**
     * A non-200 response, or any exception while reading or parsing the body, comes back as Fail.
     * The callers rethrow that InternalError unchanged; only exceptions from the apiService call
     * itself reach the callers' catch as other exceptions and become a NetWorkError, except a
     * cancellation, which is rethrown as it is.
     */
    private suspend fun <T> processResponse(url: String, response: Response<ResponseBody>, onSuccess: (String) -> T): InternalResult<T> {
        // The status code and the trace id are read before the try, so the catch branch can still
        // report both. getInsensitiveHeader returns "" when the header is absent.
        val code = response.code()
        val traceId = response.getInsensitiveHeader("x-trace-id")
        try {
            // Only an exact 200 takes this branch. A 201 or a 204 passes Retrofit's isSuccessful
            // but goes to the else branch instead. For such a successful response Retrofit's
            // errorBody() is null, so it ends up as a ServerError with empty error and message
            // strings.
            if (isResponseSuccess(response)) {
                val responseBody = responseString(response)
                LogUtils.d({ "${tag}processResponse" }, { "response body: $responseBody" })
                // A null body makes !! throw. The exception is caught below and reported as a
                // ServerError that carries the code and trace id. onSuccess also runs inside the
                // try, so a Gson failure or a missing JSON field in the lambda is reported the
                // same way.
                val result = onSuccess(responseBody!!)
                return InternalResult.Success(result)
            } else {
                // ResponseBody.string() consumes the stream, so the error body can be read only
                // once. The raw text is logged and then given to convertErrorResponse.
                val rawErrorBody = response.errorBody()?.string()

                LogUtils.d({ "${tag}processResponse" }, { "error body: $rawErrorBody" })

                val error = convertErrorResponse(url, rawErrorBody, code, traceId)
                return InternalResult.Fail(error)
            }
        } catch (e: Exception) {
            printStackTrace { e }
            // This is a catch-all for body reading and parsing. The original exception becomes the
            // cause, while the error and message fields keep their ServerError defaults.
            val failureError = Errors.create(ServerError(url, code, traceId = traceId, cause = e))
            return InternalResult.Fail(failureError)
        }
    }

    /**
     * Parses the server's error JSON into an error code string and a message for ServerError. A
     * null body, unparseable text, or a JSON literal null, for which Gson returns null, leaves
     * errorResponse null. Both strings then become "". Parse failures are only logged and never
     * escape.
     */
    private fun convertErrorResponse(
        url: String,
        errorString: String?,
        statusCode: Int,
        traceId: String,
    ): InternalError {
        var errorResponse: ErrorResponse? = null
        if (errorString != null) {
            try {
                // A new Gson instance is built for each call. For example, the body {"error":"x"}
                // yields error "x" and message "", because the missing field keeps its data-class
                // default.
                errorResponse = Gson().fromJson(errorString, ErrorResponse::class.java)
            } catch (e: JsonParseException) {
                printStackTrace { e }
            } catch (e: Exception) {
                printStackTrace { e }
            }
        }

        val error = errorResponse?.error ?: ""
        val message = errorResponse?.message ?: ""
        val serverError = ServerError(url, statusCode, error, message, traceId)
        return Errors.create(serverError)
    }

    /**
     * Gson target for error bodies. The defaults give "" for keys missing from the JSON.
     */
    data class ErrorResponse(
        @SerializedName("error")
        var error: String = "",
        @SerializedName("message")
        var message: String = ""
    )

    @Throws(InternalError::class)
    suspend fun getParameters(gameId: String, distro: String): Map<String, Any> {
        /**
         * The game_id and distro query values come from the arguments, not from the fields stored
         * by init. The stored copies still go out in the Authorization and x-game-distro headers.
         */
        val url = "$endpoint$serverVersion/client/parameters"
        val params = mapOf(
            "game_id" to gameId,
            "distro" to distro
        )
        try {
            val response = apiService.get(url, params, getDefaultHeaders())

            val result = processResponse(url, response) {
                // Parsing into Map<String, Any> uses Gson's untyped mapping. JSON numbers arrive
                // as Double, so 3 becomes 3.0, and nested objects arrive as maps.
                Gson().fromJson<Map<String, Any>>(it, object : TypeToken<Map<String, Any>>() {}.type)
            }
            if (result.isSuccess) {
                return result.get()
            } else {
                throw result.error()
            }
        } catch (e: Exception) {
            // The chain checks an InternalError first, so both the Fail error thrown just above
            // and any InternalError from the call pass through unchanged. A CancellationException
            // is rethrown as is, which keeps coroutine cancellation working. Only other exceptions
            // from the request, such as IOException, are wrapped as NetWorkError with this URL.
            // Every request method below repeats this line.
            throw e as? InternalError ?: e as? CancellationException ?: InternalError(NetWorkError(url, e))
        }
    }

    @Throws(InternalError::class)
    suspend fun getDownloadUrl(gameId: String, distro: String, variant: String?): String {
        val url = "$endpoint$serverVersion/client/download"
        val params = mapOf(
            "game_id" to gameId,
            "distro" to distro
        ).toMutableMap().apply {
            // The variant is sent only when non-empty. Both null and "" omit the key. For example,
            // variant "beta" adds variant=beta next to game_id and distro.
            if (!variant.isNullOrEmpty()) {
                put("variant", variant)
            }
        }.toMap()
        try {
            val response = apiService.get(url, params, getDefaultHeaders())

            val result = processResponse(url, response) {
                // If download_url is absent, get returns null and asString throws. processResponse
                // catches that and reports a ServerError, so a 200 without the field still fails.
                Gson().fromJson(it, JsonObject::class.java).get("download_url").asString
            }
            if (result.isSuccess) {
                return result.get()
            } else {
                throw result.error()
            }
        } catch (e: Exception) {
            throw e as? InternalError ?: e as? CancellationException ?: InternalError(NetWorkError(url, e))
        }
    }

    @Throws(InternalError::class)
    suspend fun getGamerLinkConfig(endpoint: String, apiVersion: String, shortLink: String): ShortLinkConfig {
        // Unlike the other calls, the base and version come from the caller, because the endpoint
        // parameter shadows the stored field. The parts are joined with slashes and no encoding,
        // so endpoint E, apiVersion v2 and shortLink abc give E/v2/link/abc.
        val url = "$endpoint/$apiVersion/link/$shortLink"
        try {
            val response = apiService.get(url, headers = getDefaultHeaders())

            val result = processResponse(url, response) {
                // linkType and openWith are converted from strings by convertToShortLinkConfig
                // after Gson has parsed the body.
                convertToShortLinkConfig(Gson().fromJson(it, GetShortLinkConfig.Response::class.java))
            }
            if (result.isSuccess) {
                return result.get()
            } else {
                throw result.error()
            }
        } catch (e: Exception) {
            throw e as? InternalError ?: e as? CancellationException ?: InternalError(NetWorkError(url, e))
        }
    }

    @Throws(InternalError::class)
    suspend fun gotoLink(gotoLinkUrl: String): GotoLink {
        try {
            // gotoLinkUrl is used exactly as given, with no endpoint prefix. That same string is
            // the url reported in any ServerError or NetWorkError.
            val response = apiService.get(gotoLinkUrl, headers = getDefaultHeaders())
            val result = processResponse(gotoLinkUrl, response) {
                convertToGotoLink(Gson().fromJson(it, GetGotoLink.Response::class.java))
            }
            if (result.isSuccess) {
                return result.get()
            } else {
                throw result.error()
            }
        } catch (e: Exception) {
            throw e as? InternalError ?: e as? CancellationException ?: InternalError(NetWorkError(gotoLinkUrl, e))
        }
    }

    @Throws(InternalError::class)
    suspend fun checkAnnouncements(
        lastTime: Int? = null,
        lastLevel: Int? = null,
        comboId: String? = null,
        level: Int? = null
    ): CheckAnnouncementsResult {
        val url = "$endpoint$serverVersion/client/check-announcements"
        // Only non-null arguments become query parameters. Calling with all defaults sends an
        // empty map, and lastTime 5 alone sends last_time=5 and nothing else.
        val params = mutableMapOf<String, Any>()
        lastTime?.let { params["last_time"] = it }
        lastLevel?.let { params["last_level"] = it }
        comboId?.let { params["combo_id"] = it }
        level?.let { params["level"] = it }
        try {
            val response = apiService.get(url, params, getDefaultHeaders())

            val result = processResponse(url, response) {
                Gson().fromJson(it, CheckAnnouncementsResult::class.java)
            }
            if (result.isSuccess) {
                return result.get()
            } else {
                throw result.error()
            }
        } catch (e: Exception) {
            throw e as? InternalError ?: e as? CancellationException ?: InternalError(NetWorkError(url, e))
        }
    }

    @Throws(InternalError::class)
    suspend fun signIn(credential: Credential): User {
        // Chooses the idp string that the server expects for each supported credential class and
        // converts the credential's fields into the matching SignIn model. Any other Credential
        // subtype throws InvalidArgumentsError right here. This happens before any request,
        // outside the try below, so the error is not wrapped or retried.
        val serverCredential: SignIn.Request<*> = when (credential) {
            is PrivetecCredential -> SignIn.Request("privetec", credential.toServerCredential())
            is XiaomiCredential -> SignIn.Request("xiaomi", credential.toServerCredential())
            is HuaweiCredential -> SignIn.Request("huawei", credential.toServerCredential())
            is VivoCredential -> SignIn.Request("vivo", credential.toServerCredential())
            is UCCredential -> SignIn.Request("uc", credential.toServerCredential())
            is OppoCredential -> SignIn.Request("oppo", credential.toServerCredential())
            is TapTapCredential -> SignIn.Request("taptap", credential.toServerCredential())
            is BiliBiliCredential -> SignIn.Request("bilibili", credential.toServerCredential())
            is M4399Credential -> SignIn.Request("4399", credential.toServerCredential())
            is HonorCredential -> SignIn.Request("honor", credential.toServerCredential())
            is YingYongBaoCredential -> SignIn.Request("yingyongbao", credential.toServerCredential())
            is DouyinCredential -> SignIn.Request("douyin", credential.toServerCredential())
            is LeiDianCredential -> SignIn.Request("leidian", credential.toServerCredential())
            is MaowoCredential -> SignIn.Request("maowo", credential.toServerCredential())
            is GuestCredential -> SignIn.Request("guest", credential.toServerCredential())
            is LenovoCredential -> SignIn.Request("lenovo", credential.toServerCredential())
            is MeizuCredential -> SignIn.Request("meizu", credential.toServerCredential())
            is NubiaCredential -> SignIn.Request("nubia", credential.toServerCredential())
            is CoolpadCredential -> SignIn.Request("coolpad", credential.toServerCredential())
            is JuefengCredential -> SignIn.Request("juefeng", credential.toServerCredential())
            is MeituoCredential -> SignIn.Request("meituo", credential.toServerCredential())
            else -> throw Errors.create(InvalidArgumentsError(argument = "credential"))
        }

        val url = "$endpoint$serverVersion/client/sign-in"

        // The push token is optional. When PushManager has none, deviceToken is left as the
        // Request model set it. The token is logged at debug level.
        val token = PushManager.getDeviceToken()
        LogUtils.d({ "${tag}signIn" }, { "device token: $token" })
        token?.let { serverCredential.deviceToken = it }

        val requestBody = serverCredential.toRequestBody()
        try {
            // show is called inside the try, so the finally below dismisses the dialog on every
            // exit: success, a server error, a network error or cancellation.
            LoadingDialogUtil.show(500)
            val response = apiService.postJson(url, requestBody, getDefaultHeaders())

            val result = processResponse(url, response) {
                Gson().fromJson(it, User::class.java)
            }
            if (result.isSuccess) {
                return result.get()
            } else {
                throw result.error()
            }
        } catch (e: Exception) {
            throw e as? InternalError ?: e as? CancellationException ?: InternalError(NetWorkError(url, e))
        } finally {
            LoadingDialogUtil.dismiss()
        }
    }

    @Throws(InternalError::class)
    suspend fun confirmOrder(orderToken: String, storeContext: StoreContext): StoreConfirmOrderResult {
        // Only five store context classes map to a server model. Any other StoreContext gives
        // null, and the request still goes out with storeContext.store.
        val serverStoreContext = convertStoreContext(storeContext)
        val request = ConfirmOrder.Request(orderToken, storeContext.store, serverStoreContext)

        val url = "$endpoint$serverVersion/client/confirm-order"
        val requestBody = request.toRequestBody()
        try {
            LoadingDialogUtil.show(300)

            val response = apiService.postJson(url, requestBody, getDefaultHeaders())

            val result = processResponse(url, response) {
                // The same store string that was sent is also used to choose how purchase_options
                // is parsed. orderToken is forwarded so the purchase conversion can copy it into
                // its result.
                val confirmOrderResponse = convertResponse(storeContext.store, it)
                StoreConfirmOrderResult(convertOrder(confirmOrderResponse), convertPurchase(confirmOrderResponse, orderToken))
            }
            if (result.isSuccess) {
                return result.get()
            } else {
                throw result.error()
            }
        } catch (e: Exception) {
            throw e as? InternalError ?: e as? CancellationException ?: InternalError(NetWorkError(url, e))
        } finally {
            LoadingDialogUtil.dismiss()
        }
    }

    @Throws(InternalError::class)
    suspend fun requestRewardedAd(
        placementId: String,
        adPlatform: String,
        identityToken: String,
        showInstantly: Boolean
    ): AdInfo {
        // showInstantly and identityToken are sent as given. The returned AdInfo takes placementId
        // from this argument, not from the response.
        val request = RequestRewardedAd.Request(placementId, adPlatform, identityToken, showInstantly)
        val url = "$endpoint$serverVersion/client/request-rewarded-ad"
        val requestBody = request.toRequestBody()
        try {
            val response = apiService.postJson(url, requestBody, getDefaultHeaders())

            val result = processResponse(url, response) {
                convertResponse(placementId, Gson().fromJson(it, RequestRewardedAd.Response::class.java))
            }
            if (result.isSuccess) {
                return result.get()
            } else {
                throw result.error()
            }
        } catch (e: Exception) {
            throw e as? InternalError ?: e as? CancellationException ?: InternalError(NetWorkError(url, e))
        }
    }

    @Throws(InternalError::class)
    suspend fun requestAdImpression(adTicket: String, adPlatform: String, placementId: String, externalPlacementId: String, context: AdContext? = null): String {
        // Only the one AdContext subtype handled by convertAdContext produces server context. Null
        // or any other context sends a null context.
        val serverAdContext = convertAdContext(context)
        val request = RequestAdImpression.Request(adTicket, adPlatform, placementId, externalPlacementId, serverAdContext)

        val url = "$endpoint$serverVersion/client/request-ad-impression"
        val requestBody = request.toRequestBody()
        try {
            val response = apiService.postJson(url, requestBody, getDefaultHeaders())

            val result = processResponse(url, response) {
                // The reply must contain impression_id as a string, or the missing-field failure
                // becomes a ServerError in processResponse.
                Gson().fromJson(it, JsonObject::class.java).get("impression_id").asString
            }
            if (result.isSuccess) {
                return result.get()
            } else {
                throw result.error()
            }
        } catch (e: Exception) {
            throw e as? InternalError ?: e as? CancellationException ?: InternalError(NetWorkError(url, e))
        }
    }

    @Throws(InternalError::class)
    suspend fun verifyAdImpression(impressionId: String, adPlatform: String, adTicket: String, originAdPlatform: String, context: AdContext?): String {
        // The Request takes adTicket before adPlatform, which differs from this method's parameter
        // order. The order of the constructor arguments matters.
        val serverAdContext = convertAdContext(context)
        val request = VerifyAdImpression.Request(impressionId, adTicket, adPlatform, originAdPlatform, serverAdContext)

        val url = "$endpoint$serverVersion/client/verify-ad-impression"
        val requestBody = request.toRequestBody()
        try {
            val response = apiService.postJson(url, requestBody, getDefaultHeaders())

            val result = processResponse(url, response) {
                // The result is the raw reward field as a string. The method adds no meaning of
                // its own.
                Gson().fromJson(it, JsonObject::class.java).get("reward").asString
            }
            if (result.isSuccess) {
                return result.get()
            } else {
                throw result.error()
            }
        } catch (e: Exception) {
            throw e as? InternalError ?: e as? CancellationException ?: InternalError(NetWorkError(url, e))
        }
    }

    @Throws(InternalError::class)
    suspend fun identityExists(idp: String, externalId: String): Boolean {
        val url = "$endpoint$serverVersion/client/identity-exists"
        val params = mapOf("idp" to idp, "external_id" to externalId)
        try {
            val response = apiService.get(url, params, getDefaultHeaders())

            val result = processResponse(url, response) {
                // A missing or non-boolean exists field makes asBoolean throw. That is reported as
                // a ServerError, not as false.
                Gson().fromJson(it, JsonObject::class.java).get("exists").asBoolean
            }
            if (result.isSuccess) {
                return result.get()
            } else {
                throw result.error()
            }
        } catch (e: Exception) {
            throw e as? InternalError ?: e as? CancellationException ?: InternalError(NetWorkError(url, e))
        }
    }

    @Throws(InternalError::class)
    suspend fun linkIdentity(identityToken: String, linkCredential: Credential): LinkIdentity.Response {
        // Only one credential class is accepted for linking, and its idp string is fixed below.
        // Any other credential throws before a request is built, outside the try, so the error is
        // not passed through the catch chain.
        if (linkCredential !is TapTapCredential) {
            throw InternalError(Errors.create(InvalidArgumentsError(argument = "credential")))
        }
        val request = LinkIdentity.Request(identityToken, "taptap", linkCredential.toServerCredential())
        LogUtils.d({ "${tag}linkIdentity" }, { "link identity request for idp taptap" })

        val url = "$endpoint$serverVersion/client/link-identity"
        val requestBody = request.toRequestBody()
        try {
            val response = apiService.postJson(url, requestBody, getDefaultHeaders())

            val result = processResponse(url, response) {
                Gson().fromJson(it, LinkIdentity.Response::class.java)
            }
            if (result.isSuccess) {
                return result.get()
            } else {
                throw result.error()
            }
        } catch (e: Exception) {
            throw e as? InternalError ?: e as? CancellationException ?: InternalError(NetWorkError(url, e))
        }
    }

    @Throws(InternalError::class)
    suspend fun createComplainTicket(
        identityToken: String,
        targetType: String,
        targetId: String,
        targetName: String,
        serverId: String? = null,
        roleId: String? = null,
        roleName: String? = null
    ): String {
        // The optional server, role and role-name values are passed to the Request as they are,
        // including nulls. Whether they are sent depends on the request model's serialization.
        val request = CreateComplainTicket.Request(
            identityToken,
            targetType,
            targetId,
            targetName,
            serverId,
            roleId,
            roleName
        )

        val url = "$endpoint$serverVersion/client/create-complain-ticket"
        val requestBody = request.toRequestBody()
        try {
            LoadingDialogUtil.show(300)

            val response = apiService.postJson(url, requestBody, getDefaultHeaders())

            val result = processResponse(url, response) {
                Gson().fromJson(it, JsonObject::class.java).get("ticket_url").asString
            }
            if (result.isSuccess) {
                return result.get()
            } else {
                throw result.error()
            }
        } catch (e: Exception) {
            throw e as? InternalError ?: e as? CancellationException ?: InternalError(NetWorkError(url, e))
        } finally {
            LoadingDialogUtil.dismiss()
        }
    }

    @Throws(InternalError::class)
    suspend fun createGiftCodeTicket(
        identityToken: String,
        serverId: Int,
        roleId: String,
        roleName: String? = null
    ): String {
        // serverId is an Int here, while the complain ticket takes it as a String. The two request
        // models differ on this field.
        val request = CreateGiftCodeTicket.Request(
            identityToken,
            serverId,
            roleId,
            roleName
        )

        val url = "$endpoint$serverVersion/client/create-gift-code-ticket"
        val requestBody = request.toRequestBody()
        try {
            LoadingDialogUtil.show(300)

            val response = apiService.postJson(url, requestBody, getDefaultHeaders())

            val result = processResponse(url, response) {
                // Returns only the ticket string from the reply and discards any other fields.
                Gson().fromJson(it, JsonObject::class.java).get("ticket").asString
            }
            if (result.isSuccess) {
                return result.get()
            } else {
                throw result.error()
            }
        } catch (e: Exception) {
            throw e as? InternalError ?: e as? CancellationException ?: InternalError(NetWorkError(url, e))
        } finally {
            LoadingDialogUtil.dismiss()
        }
    }

    @Throws(InternalError::class)
    suspend fun redeemGiftCode(
        identityToken: String,
        giftCode: String,
        serverId: Int,
        roleId: String,
        roleName: String? = null
    ): RedeemGiftCode.Response {
        val request = RedeemGiftCode.Request(
            identityToken,
            giftCode,
            serverId,
            roleId,
            roleName
        )
        val url = "$endpoint$serverVersion/client/redeem-gift-code"
        val requestBody = request.toRequestBody()
        try {
            // Each of the three ticket and gift-code calls shows the dialog inside the try, and
            // its finally always dismisses it.
            LoadingDialogUtil.show(300)
            val response = apiService.postJson(url, requestBody, getDefaultHeaders())
            val result = processResponse(url, response) {
                Gson().fromJson(it, RedeemGiftCode.Response::class.java)
            }
            if (result.isSuccess) {
                return result.get()
            } else {
                throw result.error()
            }
        } catch (e: Exception) {
            throw e as? InternalError ?: e as? CancellationException ?: InternalError(NetWorkError(url, e))
        } finally {
            LoadingDialogUtil.dismiss()
        }
    }

    @Throws(IOException::class)
    suspend fun responseString(response: Response<ResponseBody>): String? {
        // The continuation resumes synchronously with the body text, so reading happens on the
        // calling thread inside processResponse. A null body gives null, and processResponse turns
        // that into a ServerError through its !! check.
        return suspendCancellableCoroutine { continuation ->
            continuation.resumeIfActive(response.body()?.string())
        }
    }

    /**
     * A new GsonBuilder is built for each call because the purchase-options adapter takes the
     * store string. The same JSON can therefore decode into a different PurchaseOptions subtype
     * for each store.
     */
    private fun convertResponse(store: String, jsonData: String): ConfirmOrder.Response {
        val gsonBuilder = GsonBuilder()
        gsonBuilder.registerTypeAdapter(ConfirmOrder.PurchaseOptions::class.java,
            ConfirmOrder.PurchaseOptionsTypeAdapter(store)
        )
        return gsonBuilder.create().fromJson(jsonData, ConfirmOrder.Response::class.java)
    }

    /**
     * Missing response fields become "" or 0 rather than null. A caller therefore sees an AdInfo
     * with an empty impressionId, not a parse failure, when the server leaves it out.
     */
    private fun convertResponse(placementId: String, response: RequestRewardedAd.Response): AdInfo {
        return AdInfo(
            impressionId = response.impressionId ?: "",
            externalPlacementId = response.externalPlacementId ?: "",
            expiredTime = response.expiresAt ?: 0,
            placementId = placementId,
            adTicket = response.adTicket ?: ""
        )
    }

    /**
     * Copies only the fields the server model needs from each supported store context class. Null
     * and unsupported classes fall through to the final null.
     */
    private fun convertStoreContext(storeContext: StoreContext?): ConfirmOrder.StoreContext? {
        if (storeContext is YingYongBaoStoreContext) {
            return ConfirmOrder.YingYongBaoStoreContext(
                storeContext.openId,
                storeContext.openKey,
                storeContext.sessionId,
                storeContext.sessionType,
                storeContext.pf,
                storeContext.pfKey
                )
        } else if (storeContext is DouyinStoreContext) {
            return ConfirmOrder.DouyinStoreContext(
                storeContext.sdkOpenId,
                storeContext.riskControlInfo
            )
        } else if (storeContext is UCStoreContext) {
            return ConfirmOrder.UCStoreContext(storeContext.accountId)
        } else if (storeContext is MeizuStoreContext) {
            return ConfirmOrder.MeizuStoreContext(storeContext.uid)
        } else if (storeContext is NubiaStoreContext) {
            return ConfirmOrder.NubiaStoreContext(storeContext.uid, storeContext.gameId)
        }
        return null
    }

    /**
     * Nullable strings in the order become "". amount and quantity are copied without defaults, so
     * whatever the response model holds passes straight through.
     */
    internal fun convertOrder(response: ConfirmOrder.Response): Order {
        return Order(
            amount = response.order.amount,
            currency = response.order.currency ?: "",
            orderId = response.order.orderId ?: "",
            productId = response.order.productId ?: "",
            productName = response.order.productName ?: "",
            quantity = response.order.quantity,
            status = response.order.status ?: "",
            store = response.store ?: ""
        )
    }

    /**
     * orderToken is used only by the Privetec options. A purchase type not listed here yields a bare
     * PurchaseOptions.
     */
    internal fun convertPurchase(response: ConfirmOrder.Response, orderToken: String = ""): PurchaseOptions {
        // Each branch copies one response model into the SDK model of the same store. Some fields
        // get "", 0 or an empty list when null, while others, such as the whole set of one store's
        // fields, are copied with no default.
        return when (val purchase = response.purchaseOptions) {
            is ConfirmOrder.XiaomiPurchaseOptions -> {
                XiaomiPurchaseOptions(
                    cpUserInfo = purchase.cpUserInfo ?: ""
                )
            }
            is ConfirmOrder.PrivetecPurchaseOptions -> {
                PrivetecPurchaseOptions(
                    paymentMethod = purchase.paymentMethod ?: ArrayList(),
                    orderToken = orderToken
                )
            }
            is ConfirmOrder.VivoPurchaseOptions -> {
                VivoPurchaseOptions(
                    appId = purchase.appId,
                    cpOrderNumber = purchase.cpOrderNumber,
                    orderAmount = purchase.orderAmount,
                    productName = purchase.productName,
                    productDesc = purchase.productDesc,
                    signature = purchase.signature,
                    notifyUrl = purchase.notifyUrl,
                    expireTime = purchase.expireTime,
                    level = purchase.level,
                    vip = purchase.vip,
                    balance = purchase.balance,
                    party = purchase.party,
                    roleId = purchase.roleId,
                    roleName = purchase.roleName,
                    serverName = purchase.serverName,
                    extInfo = purchase.extInfo
                )
            }
            is ConfirmOrder.HuaWeiPurchaseOptions -> {
                HuaWeiPurchaseOptions(
                    developerPayload = purchase.developerPayload ?: ""
                )
            }
            is ConfirmOrder.OppoPurchaseOptions -> {
                OppoPurchaseOptions(
                    callbackUrl = purchase.callbackUrl ?: ""
                )
            }
            is ConfirmOrder.YingYongBaoPurchaseOptions -> {
                YingYongBaoPurchaseOptions(
                    zoneId = purchase.zoneId ?: "",
                    token = purchase.token ?: "",
                    urlParams = purchase.urlParams ?: ""
                )
            }
            is ConfirmOrder.BiliBiliPurchaseOptions -> {
                BiliBiliPurchaseOptions(
                    totalFee = purchase.totalFee ?: 0,
                    gameMoney = purchase.gameMoney ?: "",
                    outTradeNo = purchase.outTradeNo ?: "",
                    extensionInfo = purchase.extensionInfo ?: "",
                    notifyUrl = purchase.notifyUrl ?: "",
                    orderSign = purchase.orderSign ?: ""
                )
            }
            is ConfirmOrder.HonorPurchaseOptions -> {
                HonorPurchaseOptions(
                    developerPayload = purchase.developerPayload ?: "",
                )
            }
            is ConfirmOrder.DouyinPurchaseOptions -> {
                DouyinPurchaseOptions(
                    cpOrderId = purchase.cpOrderId,
                    amountInCent = purchase.amountInCent,
                    productId = purchase.productId,
                    productName = purchase.productName,
                    sdkParam = purchase.sdkParam
                )
            }
            is ConfirmOrder.UCPurchaseOptions -> {
                UCPurchaseOptions(
                    accountId = purchase.accountId,
                    amount = purchase.amount,
                    signType = purchase.signType,
                    sign = purchase.sign,
                    callbackInfo = purchase.callbackInfo,
                    cpOrderId = purchase.cpOrderId,
                    notifyUrl = purchase.notifyUrl ?: ""
                )
            }
            is ConfirmOrder.LeiDianPurchaseOptions -> {
                LeiDianPurchaseOptions(
                    orderId = purchase.orderId,
                    amount = purchase.amount,
                    productDesc = purchase.productDesc,
                    productName = purchase.productName
                )
            }
            is ConfirmOrder.MaowoPurchaseOptions -> {
                MaowoPurchaseOptions(
                    extraInfo = purchase.ext
                )
            }
            is ConfirmOrder.LenovoPurchaseOptions -> {
                LenovoPurchaseOptions(
                    cpPrivateInfo = purchase.cpprivateinfo
                )
            }
            is ConfirmOrder.MeizuPurchaseOptions -> {
                MeizuPurchaseOptions(
                    buyAmount = purchase.buyAmount,
                    cpOrderId = purchase.cpOrderId,
                    appId = purchase.appId,
                    uid = purchase.uid,
                    productId = purchase.productId,
                    productPerPrice = purchase.productPerPrice,
                    payType = purchase.payType,
                    userInfo = purchase.userInfo,
                    sign = purchase.sign,
                    signType = purchase.signType,
                    totalPrice = purchase.totalPrice,
                    productBody = purchase.productBody,
                    productSubject = purchase.productSubject,
                    createTime = purchase.createTime,
                    productUnit = purchase.productUnit
                )
            }
            is ConfirmOrder.NubiaPurchaseOptions -> {
                NubiaPurchaseOptions(
                    productName = purchase.productName,
                    productDes = purchase.productDes,
                    number = purchase.number,
                    amount = purchase.amount,
                    gameId = purchase.gameId,
                    uid = purchase.uid,
                    productId = purchase.productId,
                    appId = purchase.appId,
                    cpOrderId = purchase.cpOrderId,
                    productUnit = purchase.productUnit,
                    productPrice = purchase.productPrice,
                    dataTimestamp = purchase.dataTimestamp,
                    cpOrderSign = purchase.cpOrderSign,
                )
            }
            is ConfirmOrder.CoolpadPurchaseOptions -> {
                CoolpadPurchaseOptions(
                    openId = purchase.openId,
                    accessToken = purchase.accessToken,
                    cpPrivate = purchase.cpPrivate
                )
            }
            is ConfirmOrder.JuefengPurchaseOptions -> {
                JuefengPurchaseOptions(
                    remark = purchase.remark
                )
            }
            is ConfirmOrder.MeituoPurchaseOptions -> {
                MeituoPurchaseOptions(
                    extension = purchase.extension,
                    accessToken = purchase.accessToken,
                    cpPrivate = purchase.cpPrivate
                )
            }
            else -> PurchaseOptions()
        }
    }

    /**
     * Only the one context subtype checked here has a server form, with ecpm, currency and
     * scenarioId copied across. Every other AdContext, and null, gives null, so the requests send
     * no context.
     */
    private fun convertAdContext(adContext: AdContext?): ServerAdContext? {
        return if (adContext is TopOnContext) {
            ServerTopOnContext(
                ecpm = adContext.ecpm,
                currency = adContext.currency,
                scenarioId = adContext.scenarioId
            )
        } else {
            null
        }
    }

    /**
     * gameId, the navigation flag, orientation and requiredGameData are copied unchanged. Only the
     * two enum-like fields are converted from their response strings by the fromString helpers.
     */
    internal fun convertToShortLinkConfig(response: GetShortLinkConfig.Response): ShortLinkConfig {
        return ShortLinkConfig(
            gameId = response.gameId,
            linkType = LinkType.fromString(response.linkType),
            openWith = OpenWith.fromString(response.openWith),
            isShowNavigationBar = response.isShowNavigationBar,
            orientation = response.orientation,
            requiredGameData = response.requiredGameData
        )
    }


    /**
     * Keeps only webUrl from the response.
     */
    internal fun convertToGotoLink(response: GetGotoLink.Response): GotoLink {
        return GotoLink(
            webUrl = response.webUrl
        )
    }


    /**
     * Each toServerCredential extension copies an SDK credential into the matching SignIn model,
     * in that model's constructor order. They are private, so only signIn and linkIdentity use
     * them.
     */
    private fun UCCredential.toServerCredential(): SignIn.UCCredential {
        return SignIn.UCCredential(sid)
    }
    private fun VivoCredential.toServerCredential(): SignIn.VivoCredential {
        return SignIn.VivoCredential(authToken, age)
    }

    private fun PrivetecCredential.toServerCredential(): SignIn.PrivetecCredential {
        return SignIn.PrivetecCredential(userId, token)
    }

    private fun XiaomiCredential.toServerCredential(): SignIn.XiaomiCredential {
        return SignIn.XiaomiCredential(uid, session)
    }

    private fun HuaweiCredential.toServerCredential(): SignIn.HuaweiCredential {
        return SignIn.HuaweiCredential(authorizationCode, displayName)
    }

    private fun OppoCredential.toServerCredential(): SignIn.OppoCredential {
        return SignIn.OppoCredential(token, ssoid, age)
    }

    private fun TapTapCredential.toServerCredential(): SignIn.TapTapCredential {
        return SignIn.TapTapCredential(kid, macKey, ageRange)
    }

    private fun BiliBiliCredential.toServerCredential(): SignIn.BiliBiliCredential {
        return SignIn.BiliBiliCredential(uid, token)
    }

    private fun M4399Credential.toServerCredential(): SignIn.M4399Credential {
        return SignIn.M4399Credential(uid, token)
    }

    private fun HonorCredential.toServerCredential(): SignIn.HonorCredential {
        return SignIn.HonorCredential(unionToken)
    }

    private fun YingYongBaoCredential.toServerCredential(): SignIn.YingYongBaoCredential {
        return SignIn.YingYongBaoCredential(authMethod, openId, openKey)
    }
    private fun DouyinCredential.toServerCredential(): SignIn.DouyinCredential {
        return SignIn.DouyinCredential(accessToken)
    }

    private fun LeiDianCredential.toServerCredential(): SignIn.LeiDianCredential {
        return SignIn.LeiDianCredential(userUid, userToken, isAdult, birthday)
    }

    private fun MaowoCredential.toServerCredential(): SignIn.MaowoCredential {
        return SignIn.MaowoCredential(memID, userToken)
    }

    private fun GuestCredential.toServerCredential(): SignIn.GuestCredential {
        return SignIn.GuestCredential(guestId, guestSecret)
    }

    private fun LenovoCredential.toServerCredential(): SignIn.LenovoCredential {
        return SignIn.LenovoCredential(st, isAuthened, age)
    }
    private fun MeizuCredential.toServerCredential(): SignIn.MeizuCredential {
        return SignIn.MeizuCredential(uid, sessionId)
    }
    private fun NubiaCredential.toServerCredential(): SignIn.NubiaCredential {
        return SignIn.NubiaCredential(uid, gameId, sessionId)
    }
    private fun CoolpadCredential.toServerCredential(): SignIn.CoolpadCredential {
        return SignIn.CoolpadCredential(authCode)
    }

    private fun JuefengCredential.toServerCredential(): SignIn.JuefengCredential {
        return SignIn.JuefengCredential(userId, userName, userToken, isAuthenticated, age)
    }

    private fun MeituoCredential.toServerCredential(): SignIn.MeituoCredential {
        // This is the only credential mapping that fills nulls. A missing channel, token or
        // birthday becomes "", a missing isRealName becomes false, and a missing age becomes 0.
        return SignIn.MeituoCredential(uid, channel ?: "", token ?: "", birthday ?: "", isRealName ?: false, age ?: 0)
    }

    /**
     * Requires both Retrofit's 2xx check and an exact 200. For example, 200 gives true, while 201
     * or 204 gives false. The code and message are logged on every call.
     */
    fun isResponseSuccess(response: Response<ResponseBody>): Boolean {
        LogUtils.d({ "${tag}isResponseSuccess" }, { "code: ${response.code()}, message: ${response.message()}" })
        return response.isSuccessful && response.code() == 200
    }

    /**
     * Builds a Fail result that holds a NetWorkError for the given URL after printing the stack
     * trace. The request methods above wrap their errors inline and do not call it.
     */
    private fun <T> handleNetworkException(url: String, e: Exception): InternalResult<T> {
        printStackTrace { e }
        val error = Errors.create(NetWorkError(url, e))
        return InternalResult.fail(error)
    }

    // 扩展函数用于不敏感访问响应头
    private fun Response<ResponseBody>.getInsensitiveHeader(headerName: String): String {
        // Builds a map of each header name to its value, then lower-cases the keys with
        // Locale.ROOT, so the lookup does not depend on the device locale. If two names differ
        // only by case, mapKeys keeps the later entry.
        val lowercaseHeaders = headers().names().associateWith { headers().get(it) }
            .mapKeys { it.key.lowercase(Locale.ROOT) }
        // For example, a response with X-Trace-Id: abc returns "abc" for x-trace-id. With no such
        // header the result is "", not null.
        return lowercaseHeaders[headerName.lowercase(Locale.ROOT)] ?: ""
    }
}
