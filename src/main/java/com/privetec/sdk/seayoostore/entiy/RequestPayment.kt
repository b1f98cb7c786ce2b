package com.privetec.sdk.seayoostore.entiy

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

/**
 * request-payment: the order token and the chosen payment method go up, the server answers with
 * the arguments that payment method needs.
 */
class RequestPayment {
    data class Request(
        @SerializedName("order_token")
        val orderToken: String,
        @SerializedName("payment_method")
        val paymentMethod: String
    )

    data class Response(
        @SerializedName("order_id")
        val orderId: String = "",
        @SerializedName("payment_args")
        val paymentArgs: PaymentArgs? = null
    )

    sealed class PaymentArgs

    data class WeixinH5PaymentArgs(
        @SerializedName("h5_url")
        val h5Url: String = "",
        @SerializedName("referer")
        val referer: String = ""
    ) : PaymentArgs()

    data class AlipayAppPaymentArgs(
        @SerializedName("order_info")
        val orderInfo: String = ""
    ) : PaymentArgs()

    data class AlipayAppV2PaymentArgs(
        @SerializedName("order_info")
        val orderInfo: String = ""
    ) : PaymentArgs()

    class PrivetecSandboxPaymentArgs : PaymentArgs()

    /**
     * The payment_args object has no type field; its form follows the payment method of the
     * request. An unknown method gives null.
     */
    class PaymentArgsTypeAdapter(private val paymentMethod: String) : JsonDeserializer<PaymentArgs?> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): PaymentArgs? {
            val clazz = when (paymentMethod) {
                "weixin_h5" -> WeixinH5PaymentArgs::class.java
                "alipay_app" -> AlipayAppPaymentArgs::class.java
                "alipay_app_v2" -> AlipayAppV2PaymentArgs::class.java
                "privetec_sandbox" -> PrivetecSandboxPaymentArgs::class.java
                else -> return null
            }
            return context.deserialize(json, clazz)
        }
    }
}
