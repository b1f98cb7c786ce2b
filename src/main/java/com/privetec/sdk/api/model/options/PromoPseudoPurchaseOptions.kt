/*
 * Single-field options carrying an amount, which is zero when not given.
 */
package com.privetec.sdk.api.model.options

data class PromoPseudoPurchaseOptions(
    val amount: Int = 0,
)
