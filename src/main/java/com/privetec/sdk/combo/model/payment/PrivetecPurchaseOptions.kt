package com.privetec.sdk.combo.model.payment

/**
 * Purchase options of the privetec store.
 * @property paymentMethod the payment methods offered, e.g. "weixin_h5", "alipay_app", "alipay_app_v2", "privetec_sandbox"
 * @property orderToken the order token the game passed to purchase
 */
data class PrivetecPurchaseOptions(
    val paymentMethod: ArrayList<String> = ArrayList(),
    val orderToken: String = "",
) : PurchaseOptions()
