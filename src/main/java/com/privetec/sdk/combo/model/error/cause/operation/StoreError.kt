package com.privetec.sdk.combo.model.error.cause.operation

import com.privetec.sdk.combo.model.error.cause.base.ThirdPartyError
import com.privetec.sdk.combo.model.payment.Order

/**
 * A store module failed to complete a purchase.
 * @param order the order being paid, if known
 * @param store the store module's name, e.g. "privetec_store"
 * @param code the store's error code
 * @param message the store's message
 */
class StoreError(
    val order: Order?,
    val store: String,
    val code: String,
    override val message: String,
) : ThirdPartyError(store) {

    override val error: String get() = "store_error"

    override val description: String get() = message

    override fun toString(): String {
        return "StoreError(store = $store, code = $code, message = $message, order = $order)"
    }
}
