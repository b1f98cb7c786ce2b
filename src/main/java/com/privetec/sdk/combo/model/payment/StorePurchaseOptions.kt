/*
 * Each class holds one store's purchase data as a PurchaseOptions subclass, so a store module can
 * cast the options it is handed to its own class. Every field has a non-null default, so a
 * no-argument instance exists and an omitted field reads as "" or 0. The same-named classes nested
 * in ConfirmOrder are the JSON form of these, with snake_case keys and, in several of them,
 * nullable fields.
 */
package com.privetec.sdk.combo.model.payment

// The purchase options of each store, as confirm-order returns them for the store module.

data class XiaomiPurchaseOptions(
    val cpUserInfo: String = "",
) : PurchaseOptions()

/**
 * Amounts, expiry time, level and balance are all strings here, and the field types match those of
 * its ConfirmOrder counterpart one for one.
 */
data class VivoPurchaseOptions(
    val appId: String = "",
    val cpOrderNumber: String = "",
    val orderAmount: String = "",
    val productName: String = "",
    val productDesc: String = "",
    val signature: String = "",
    val notifyUrl: String = "",
    val expireTime: String = "",
    val level: String = "",
    val vip: String = "",
    val balance: String = "",
    val party: String = "",
    val roleId: String = "",
    val roleName: String = "",
    val serverName: String = "",
    val extInfo: String = "",
) : PurchaseOptions()

data class HuaWeiPurchaseOptions(
    val developerPayload: String = "",
) : PurchaseOptions()

data class OppoPurchaseOptions(
    val callbackUrl: String = "",
) : PurchaseOptions()

data class YingYongBaoPurchaseOptions(
    val zoneId: String = "",
    val token: String = "",
    val urlParams: String = "",
) : PurchaseOptions()

/**
 * totalFee is an Int while gameMoney is a String, and unlike its ConfirmOrder counterpart, where
 * every field is nullable, no field here can be null.
 */
data class BiliBiliPurchaseOptions(
    val totalFee: Int = 0,
    val gameMoney: String = "",
    val outTradeNo: String = "",
    val extensionInfo: String = "",
    val notifyUrl: String = "",
    val orderSign: String = "",
) : PurchaseOptions()

data class HonorPurchaseOptions(
    val developerPayload: String = "",
) : PurchaseOptions()

data class DouyinPurchaseOptions(
    val cpOrderId: String = "",
    val amountInCent: Int = 0,
    val productId: String = "",
    val productName: String = "",
    val sdkParam: String = "",
) : PurchaseOptions()

data class UCPurchaseOptions(
    val accountId: String = "",
    val amount: String = "",
    val signType: String = "",
    val sign: String = "",
    val callbackInfo: String = "",
    val cpOrderId: String = "",
    val notifyUrl: String = "",
) : PurchaseOptions()

data class LeiDianPurchaseOptions(
    val orderId: String = "",
    val amount: Int = 0,
    val productDesc: String = "",
    val productName: String = "",
) : PurchaseOptions()

/**
 * The field is extraInfo here but ext in its ConfirmOrder counterpart, whose JSON key is also
 * "ext".
 */
data class MaowoPurchaseOptions(
    val extraInfo: String = "",
) : PurchaseOptions()

/**
 * Named cpPrivateInfo here, while its ConfirmOrder counterpart keeps the property and the key
 * cpprivateinfo with no separators.
 */
data class LenovoPurchaseOptions(
    val cpPrivateInfo: String = "",
) : PurchaseOptions()

/**
 * dataTimestamp is a Long defaulting to 0L, number is the only Int, and amount and productPrice
 * are strings.
 */
data class NubiaPurchaseOptions(
    val productName: String = "",
    val productDes: String = "",
    val number: Int = 0,
    val amount: String = "",
    val gameId: String = "",
    val uid: String = "",
    val productId: String = "",
    val appId: String = "",
    val cpOrderId: String = "",
    val productUnit: String = "",
    val productPrice: String = "",
    val dataTimestamp: Long = 0L,
    val cpOrderSign: String = "",
) : PurchaseOptions()

data class CoolpadPurchaseOptions(
    val openId: String = "",
    val accessToken: String = "",
    val cpPrivate: String = "",
) : PurchaseOptions()

data class JuefengPurchaseOptions(
    val remark: String = "",
) : PurchaseOptions()

data class MeituoPurchaseOptions(
    val extension: String = "",
    val accessToken: String = "",
    val cpPrivate: String = "",
) : PurchaseOptions()
