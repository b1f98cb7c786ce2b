package com.privetec.sdk.api.model

/**
 * The value each facade call hands to its callback: either its data or the error, both written to Unity as JSON.
 */
class ComboSDKResult<T> private constructor(
    private val data: T?,
    private val error: ComboSDKError?,
) {
    val isSuccess: Boolean get() = error == null

    fun get(): T = data as T

    fun error(): ComboSDKError = error!!

    companion object {
        fun <T> success(data: T): ComboSDKResult<T> = ComboSDKResult(data, null)
        fun <T> fail(error: ComboSDKError): ComboSDKResult<T> = ComboSDKResult(null, error)
    }
}

fun interface ComboSDKCallback<T> {
    fun onResult(result: ComboSDKResult<T>)
}

/**
 * error: the kind of failure; message: text for the player; detailMessage: the chain of causes for developers.
 */
data class ComboSDKError(
    val error: String,
    val message: String,
    val detailMessage: String,
)

data class ComboSDKSetupResult(
    val distro: String,
    val gameId: String,
    val version: String,
    val thinkingDataSuperProperties: Map<String, Any>,
)

data class ComboSDKLoginResult(val loginInfo: ComboSDKLoginInfo)

data class ComboSDKLogoutResult(val comboId: String)

data class ComboSDKPurchaseResult(val orderId: String)

data class ComboSDKPreloadAdResult(val placementId: String)

data class ComboSDKShowAdResult(val status: String, val token: String?)

class ComboSDKShareResult

class ComboSDKUpdateGameResult

data class ComboSDKDownloadUrlResult(val downloadUrl: String)

class ComboSDKQuitResult

data class ComboSDKKickOutResult(val shouldExit: Boolean)

class ComboSDKOpenShortLinkResult

data class ComboSDKCheckAnnouncementsResult(val newAnnouncementsAvailable: Boolean)

class ComboSDKOpenAnnouncementsResult

class ComboSDKComplainResult

class ComboSDKRedeemGiftCodeResult
