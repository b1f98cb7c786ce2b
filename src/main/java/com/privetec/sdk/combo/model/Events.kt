package com.privetec.sdk.combo.model

import com.privetec.sdk.combo.model.ad.AdNetworkPlatform
import com.privetec.sdk.combo.model.ad.AdType

// Events posted on the Bus for analytics and for the SDK's own screens.

data class LoginEvent(val comboId: String, val idp: String)

data class RegisterEvent(val comboId: String, val idp: String)

data class PurchaseEvent(
    val amount: Int,
    val currency: String,
    val orderId: String,
    val productId: String,
    val productName: String,
    val quantity: Int,
    val status: String,
    val store: String,
    val comboId: String,
)

data class ShowAdCompletionEvent(
    val adNetworkPlatform: AdNetworkPlatform,
    val adSourceId: String,
    val mediationPlatform: String,
    val adType: AdType,
    val comboId: String,
    val ecpm: Double,
    val currencyType: String,
)

data class ClickAdEvent(
    val adNetworkPlatform: AdNetworkPlatform,
    val adSourceId: String,
    val mediationPlatform: String,
    val comboId: String,
    val adType: AdType,
    val ecpm: Double,
    val currencyType: String,
)

/**
 * The game became active (the EULA was accepted or not needed).
 */
class GameActiveEvent

sealed class AnnouncementsEvent {
    /**
     * The page asked to close the web overlay.
     */
    object Closed : AnnouncementsEvent()
}

sealed class UserEvent {
    /**
     * The logged-in user was cleared.
     */
    object Cleared : UserEvent()
}
