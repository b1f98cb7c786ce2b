/*
 * Gson wire models for confirm-order, nested inside ConfirmOrder so that names such as Order,
 * StoreContext and PurchaseOptions do not clash with the client classes in
 * com.privetec.sdk.combo.model.payment. A Request is written with one StoreContext subclass; the
 * Response is read back with PurchaseOptionsTypeAdapter, which turns purchase_options into the
 * subclass matching the store name the adapter was built with. Each SerializedName fixes the JSON
 * key, so the Kotlin property names can change without changing the wire format. The nested
 * classes are not inner, so none needs a ConfirmOrder instance.
 */
package com.privetec.sdk.combo.networking.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.privetec.sdk.combo.model.Module
import java.lang.reflect.Type

/**
 * POST /v1/client/confirm-order: the order token and the store's context in, the order and the
 * store's purchase options out.
 */
class ConfirmOrder {

    /**
     * The context subclasses carry no store name, so the store field is the only store name in the
     * body. Gson writes the fields of the value's runtime subclass even though the declared type
     * is the empty StoreContext, and with default Gson settings a null storeContext leaves the
     * store_context key out.
     */
    data class Request(
        @SerializedName("order_token")
        val orderToken: String,
        @SerializedName("store")
        val store: String,
        @SerializedName("store_context")
        val storeContext: StoreContext?,
    )

    /**
     * PurchaseOptions is abstract, so Gson cannot read purchase_options without
     * PurchaseOptionsTypeAdapter. That adapter takes the store in its constructor because a
     * JsonDeserializer only sees the purchase_options element and cannot look at the sibling store
     * key in the same body.
     */
    data class Response(
        @SerializedName("order")
        val order: Order,
        @SerializedName("store")
        val store: String? = null,
        @SerializedName("purchase_options")
        val purchaseOptions: PurchaseOptions? = null,
    )

    /**
     * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson uses, and
     * a missing amount or quantity reads as 0 and a missing string as null. amount is an Int, so a
     * fractional number in the JSON fails to parse.
     */
    data class Order(
        @SerializedName("amount")
        val amount: Int = 0,
        @SerializedName("currency")
        val currency: String? = null,
        @SerializedName("order_id")
        val orderId: String? = null,
        @SerializedName("product_id")
        val productId: String? = null,
        @SerializedName("product_name")
        val productName: String? = null,
        @SerializedName("quantity")
        val quantity: Int = 0,
        @SerializedName("status")
        val status: String? = null,
    )

    /**
     * An empty base that gives Request.storeContext one declared type; its subclasses have no
     * defaults, so every field must be given when one is built.
     */
    abstract class StoreContext

    data class YingYongBaoStoreContext(
        @SerializedName("open_id")
        val openId: String,
        @SerializedName("open_key")
        val openKey: String,
        @SerializedName("session_id")
        val sessionId: String,
        @SerializedName("session_type")
        val sessionType: String,
        @SerializedName("pf")
        val pf: String,
        @SerializedName("pf_key")
        val pfKey: String,
    ) : StoreContext()

    data class DouyinStoreContext(
        @SerializedName("sdk_open_id")
        val sdkOpenId: String,
        @SerializedName("risk_control_info")
        val riskControlInfo: String,
    ) : StoreContext()

    data class UCStoreContext(
        @SerializedName("account_id")
        val accountId: String,
    ) : StoreContext()

    data class MeizuStoreContext(
        @SerializedName("uid")
        val uid: String,
    ) : StoreContext()

    data class NubiaStoreContext(
        @SerializedName("uid")
        val uid: String,
        @SerializedName("game_id")
        val gameId: String,
    ) : StoreContext()

    /**
     * An empty base for the per-store options; which subclass a response yields is decided by
     * PurchaseOptionsTypeAdapter from the store name, not by anything inside the JSON.
     */
    abstract class PurchaseOptions

    /**
     * payment_method defaults to null here, so an absent key gives null rather than the empty list
     * the client PrivetecPurchaseOptions starts with.
     */
    data class PrivetecPurchaseOptions(
        @SerializedName("payment_method")
        val paymentMethod: ArrayList<String>? = null,
    ) : PurchaseOptions()

    /**
     * Only productBody and productUnit are nullable: an absent key leaves their default "", and
     * only an explicit JSON null gives null. buyAmount and payType are Ints and createTime a Long,
     * while both prices stay strings.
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

    /**
     * Nullable with a null default, so an absent cp_user_info and an explicit null both read as
     * null.
     */
    data class XiaomiPurchaseOptions(
        @SerializedName("cp_user_info")
        val cpUserInfo: String? = null,
    ) : PurchaseOptions()

    data class VivoPurchaseOptions(
        @SerializedName("app_id")
        val appId: String = "",
        @SerializedName("cp_order_number")
        val cpOrderNumber: String = "",
        @SerializedName("order_amount")
        val orderAmount: String = "",
        @SerializedName("product_name")
        val productName: String = "",
        @SerializedName("product_desc")
        val productDesc: String = "",
        @SerializedName("signature")
        val signature: String = "",
        @SerializedName("notify_url")
        val notifyUrl: String = "",
        @SerializedName("expire_time")
        val expireTime: String = "",
        @SerializedName("level")
        val level: String = "",
        @SerializedName("vip")
        val vip: String = "",
        @SerializedName("balance")
        val balance: String = "",
        @SerializedName("party")
        val party: String = "",
        @SerializedName("role_id")
        val roleId: String = "",
        @SerializedName("role_name")
        val roleName: String = "",
        @SerializedName("server_name")
        val serverName: String = "",
        @SerializedName("ext_info")
        val extInfo: String = "",
    ) : PurchaseOptions()

    data class HuaWeiPurchaseOptions(
        @SerializedName("developer_payload")
        val developerPayload: String? = null,
    ) : PurchaseOptions()

    data class OppoPurchaseOptions(
        @SerializedName("callback_url")
        val callbackUrl: String? = null,
    ) : PurchaseOptions()

    data class YingYongBaoPurchaseOptions(
        @SerializedName("zone_id")
        val zoneId: String? = null,
        @SerializedName("token")
        val token: String? = null,
        @SerializedName("url_params")
        val urlParams: String? = null,
    ) : PurchaseOptions()

    data class BiliBiliPurchaseOptions(
        @SerializedName("total_fee")
        val totalFee: Int? = null,
        @SerializedName("game_money")
        val gameMoney: String? = null,
        @SerializedName("out_trade_no")
        val outTradeNo: String? = null,
        @SerializedName("extension_info")
        val extensionInfo: String? = null,
        @SerializedName("notify_url")
        val notifyUrl: String? = null,
        @SerializedName("order_sign")
        val orderSign: String? = null,
    ) : PurchaseOptions()

    data class HonorPurchaseOptions(
        @SerializedName("developer_payload")
        val developerPayload: String? = null,
    ) : PurchaseOptions()

    data class DouyinPurchaseOptions(
        @SerializedName("cp_order_id")
        val cpOrderId: String = "",
        @SerializedName("amount_in_cent")
        val amountInCent: Int = 0,
        @SerializedName("product_id")
        val productId: String = "",
        @SerializedName("product_name")
        val productName: String = "",
        @SerializedName("sdk_param")
        val sdkParam: String = "",
    ) : PurchaseOptions()

    /**
     * notifyUrl alone is nullable, so a missing notify_url gives null while every other missing
     * key gives "".
     */
    data class UCPurchaseOptions(
        @SerializedName("account_id")
        val accountId: String = "",
        @SerializedName("amount")
        val amount: String = "",
        @SerializedName("sign_type")
        val signType: String = "",
        @SerializedName("sign")
        val sign: String = "",
        @SerializedName("callback_info")
        val callbackInfo: String = "",
        @SerializedName("cp_order_id")
        val cpOrderId: String = "",
        @SerializedName("notify_url")
        val notifyUrl: String? = null,
    ) : PurchaseOptions()

    /**
     * amount is an Int here, while UCPurchaseOptions reads the same amount key as a String.
     */
    data class LeiDianPurchaseOptions(
        @SerializedName("order_id")
        val orderId: String = "",
        @SerializedName("amount")
        val amount: Int = 0,
        @SerializedName("product_desc")
        val productDesc: String = "",
        @SerializedName("product_name")
        val productName: String = "",
    ) : PurchaseOptions()

    data class MaowoPurchaseOptions(
        @SerializedName("ext")
        val ext: String = "",
    ) : PurchaseOptions()

    /**
     * The key has no underscores, unlike the snake_case keys of the other classes, so it must stay
     * cpprivateinfo exactly.
     */
    data class LenovoPurchaseOptions(
        @SerializedName("cpprivateinfo")
        val cpprivateinfo: String = "",
    ) : PurchaseOptions()

    /**
     * data_timestamp is read as a Long, so a value beyond the Int range still parses; number is
     * the only Int field.
     */
    data class NubiaPurchaseOptions(
        @SerializedName("product_name")
        val productName: String = "",
        @SerializedName("product_des")
        val productDes: String = "",
        @SerializedName("number")
        val number: Int = 0,
        @SerializedName("amount")
        val amount: String = "",
        @SerializedName("game_id")
        val gameId: String = "",
        @SerializedName("uid")
        val uid: String = "",
        @SerializedName("product_id")
        val productId: String = "",
        @SerializedName("app_id")
        val appId: String = "",
        @SerializedName("cp_order_id")
        val cpOrderId: String = "",
        @SerializedName("product_unit")
        val productUnit: String = "",
        @SerializedName("product_price")
        val productPrice: String = "",
        @SerializedName("data_timestamp")
        val dataTimestamp: Long = 0L,
        @SerializedName("cp_order_sign")
        val cpOrderSign: String = "",
    ) : PurchaseOptions()

    data class CoolpadPurchaseOptions(
        @SerializedName("open_id")
        val openId: String = "",
        @SerializedName("access_token")
        val accessToken: String = "",
        @SerializedName("cp_private")
        val cpPrivate: String = "",
    ) : PurchaseOptions()

    data class JuefengPurchaseOptions(
        @SerializedName("remark")
        val remark: String = "",
    ) : PurchaseOptions()

    data class MeituoPurchaseOptions(
        @SerializedName("extension")
        val extension: String = "",
        @SerializedName("access_token")
        val accessToken: String = "",
        @SerializedName("cp_private")
        val cpPrivate: String = "",
    ) : PurchaseOptions()
    /**
     * Reads purchase_options as the type of the given store (a Module.moduleName). An unknown
     * store gives null, which becomes a bare PurchaseOptions.
     */
    class PurchaseOptionsTypeAdapter(private val store: String) : JsonDeserializer<PurchaseOptions> {
        // A null or JsonNull element returns null before the store is examined, so
        // Response.purchaseOptions is null in that case as well.
        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext): PurchaseOptions? {
            if (json == null || json.isJsonNull) return null
            // The store string is matched exactly and case-sensitively against each Module's
            // moduleName; for example, a store equal to Module.DOUYIN.moduleName picks
            // DouyinPurchaseOptions. The else branch leaves deserialize at once through return
            // null, so type is always set when the call below runs.
            val type: Class<out PurchaseOptions> = when (store) {
                Module.PRIVETEC_STORE.moduleName -> PrivetecPurchaseOptions::class.java
                Module.XIAOMI.moduleName -> XiaomiPurchaseOptions::class.java
                Module.VIVO.moduleName -> VivoPurchaseOptions::class.java
                Module.HUAWEI.moduleName -> HuaWeiPurchaseOptions::class.java
                Module.OPPO.moduleName -> OppoPurchaseOptions::class.java
                Module.YING_YONG_BAO.moduleName -> YingYongBaoPurchaseOptions::class.java
                Module.BILIBILI.moduleName -> BiliBiliPurchaseOptions::class.java
                Module.HONOR.moduleName -> HonorPurchaseOptions::class.java
                Module.DOUYIN.moduleName -> DouyinPurchaseOptions::class.java
                Module.UC.moduleName -> UCPurchaseOptions::class.java
                Module.LEIDIAN.moduleName -> LeiDianPurchaseOptions::class.java
                Module.MAOWO.moduleName -> MaowoPurchaseOptions::class.java
                Module.LENOVO.moduleName -> LenovoPurchaseOptions::class.java
                Module.MEIZU.moduleName -> MeizuPurchaseOptions::class.java
                Module.NUBIA.moduleName -> NubiaPurchaseOptions::class.java
                Module.COOLPAD.moduleName -> CoolpadPurchaseOptions::class.java
                Module.JUEFENG.moduleName -> JuefengPurchaseOptions::class.java
                Module.MEITUO.moduleName -> MeituoPurchaseOptions::class.java
                else -> return null
            }
            // Asking the context for the concrete class lets Gson's reflective adapter fill the
            // fields by their SerializedName keys; asking for the abstract PurchaseOptions would
            // give Gson no class it could construct.
            return context.deserialize(json, type)
        }
    }
}
