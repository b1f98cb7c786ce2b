package com.privetec.sdk.combo.model.payment

/**
 * The result of confirm-order: the order and the options the store module purchases with.
 */
data class StoreConfirmOrderResult(
    val order: Order,
    val purchaseOptions: PurchaseOptions,
)
