/*
 * Request and response bodies of the payment query, with their Gson field names. isPaid compares
 * the returned status with STATUS_PAID.
 */
package com.privetec.sdk.seayoostore.entiy

import com.google.gson.annotations.SerializedName

/**
 * query-payment: the server's answer whether the order has been paid.
 */
class QueryPayment {
    data class Request(
        @SerializedName("order_token")
        val orderToken: String,
        @SerializedName("payment_method")
        val paymentMethod: String
    )

    data class Response(
        @SerializedName("order_id")
        val orderId: String = "",
        @SerializedName("status")
        val status: String = ""
    ) {
        /**
         * Any other status counts as unpaid, including the empty default used when the field is
         * missing.
         */
        fun isPaid(): Boolean = status == STATUS_PAID
    }

    companion object {
        const val STATUS_PAID = "paid"
    }
}
