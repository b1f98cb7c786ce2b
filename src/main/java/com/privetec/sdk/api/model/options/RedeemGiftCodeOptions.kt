/*
 * Gift code redemption options; code, width and height are optional, and serverId is an Int.
 */
package com.privetec.sdk.api.model.options

data class RedeemGiftCodeOptions(
    val giftCode: String? = null,
    val serverId: Int = 0,
    val roleId: String = "",
    val roleName: String = "",
    val width: Int? = null,
    val height: Int? = null,
)
