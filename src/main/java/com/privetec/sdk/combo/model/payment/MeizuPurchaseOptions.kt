package com.privetec.sdk.combo.model.payment

import com.google.gson.annotations.SerializedName

/**
 * 魅族 SDK 所需要的订单数据
 * @property appId 魅族应用 ID
 * @property cpOrderId 开发者订单 ID
 * @property uid 魅族用户 UID
 * @property productId 计费点 ID
 * @property productBody 计费点描述
 * @property productSubject 计费点名称
 * @property productUnit 计费点单位
 * @property buyAmount 购买个数
 * @property productPerPrice 计费点单价
 * @property totalPrice 订单总价
 * @property createTime 创建时间戳
 * @property payType 支付方式
 * @property userInfo 扩展信息，默认为空串
 * @property sign 签名信息
 * @property signType 签名方式
 */
data class MeizuPurchaseOptions(
    @SerializedName("app_id")
    val appId: String = "",

    @SerializedName("cp_order_id")
    val cpOrderId: String = "",

    @SerializedName("uid")
    val uid: String = "",

    @SerializedName("product_id")
    val productId: String = "",

    @SerializedName("product_body")
    val productBody: String? = "",

    @SerializedName("product_subject")
    val productSubject: String = "",

    @SerializedName("product_unit")
    val productUnit: String? = "",

    @SerializedName("buy_amount")
    val buyAmount: Int = 0,

    @SerializedName("product_per_price")
    val productPerPrice: String = "",

    @SerializedName("total_price")
    val totalPrice: String = "",

    @SerializedName("create_time")
    val createTime: Long = 0L,

    @SerializedName("pay_type")
    val payType: Int = 0,

    @SerializedName("user_info")
    val userInfo: String = "",

    @SerializedName("sign")
    val sign: String = "",

    @SerializedName("sign_type")
    val signType: String = "",
) : PurchaseOptions()
