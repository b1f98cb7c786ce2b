package com.privetec.sdk.combo.model.payment

/**
 * Store-specific data a store module needs to start a purchase. A store with no such data gets
 * the base class.
 */
open class PurchaseOptions
