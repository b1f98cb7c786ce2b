package com.privetec.sdk.combo.model

import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.ad.AdNetworkPlatform
import com.privetec.sdk.combo.model.ad.AdType
import com.privetec.sdk.combo.model.ad.ShowAdStatus
import com.privetec.sdk.combo.model.error.InternalError

// Messages posted on the Bus by the modules and read by Combo and the managers.

class SetupSuccessMessage

class SetupFailMessage(val error: InternalError)

class LoginFailMessage(val error: InternalError)

class LoginCancelMessage(val error: InternalError)

class KickOutMessage(val shouldExit: Boolean)

class LogoutSuccessMessage

class LogoutFailMessage(val error: InternalError)

class SwitchAccountSuccessMessage

class QuitSuccessMessage

class QuitFailMessage(val error: InternalError)

class UpdateGameSuccessMessage

class UpdateGameFailMessage(val error: InternalError)

/**
 * Asks whether the identity of credential, known by externalId, already has an account.
 */
class CheckIdentityExistsMessage(val credential: Credential, val externalId: String)

/**
 * The account of credential is to be linked with linkCredential.
 */
class LinkAccountMessage(val credential: Credential, val linkCredential: Credential)

/**
 * The account module forgets the stored login of this external id.
 */
data class DeleteLoginInfoMessage(val externalId: String)

/**
 * The module owning credential forgets its stored login token.
 */
data class ClearLoginTokenMessage(val credential: Credential)

class PurchaseSuccessMessage(val orderId: String, val transaction: Any? = null)

class PurchaseFailMessage(val error: InternalError)

class PurchaseCancelMessage(val error: InternalError)

class PurchasePendingMessage(val error: InternalError)

class ShareSuccessMessage

class ShareFailMessage(val error: InternalError)

class PreloadSuccessMessage(val placemenId: String)

class PreloadAdFailMessage(val error: InternalError)

class ShowAdFailMessage(val error: InternalError)

data class ShowAdSuccessMessage(
    val showAdStatus: ShowAdStatus,
    val adNetworkPlatform: AdNetworkPlatform = AdNetworkPlatform.UNKNOWN,
    val adSourceId: String = "",
    val mediationPlatform: String = "",
    val ecpm: Double = 0.0,
    val adType: AdType = AdType.REWARDED_VIDEO,
    val currencyType: String = "",
)
