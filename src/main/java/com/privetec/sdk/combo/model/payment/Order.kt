package com.privetec.sdk.combo.model.payment

/**
 * A confirmed order.
 * @property amount the price in cents
 * @property store the name of the store the order is paid in
 */
data class Order(
    val amount: Int,
    val currency: String,
    val orderId: String,
    val productId: String,
    val productName: String,
    val quantity: Int,
    val status: String,
    val store: String,
)
