package com.privetec.sdk.seayoostore.view

import androidx.lifecycle.ViewModel
import com.privetec.sdk.combo.model.payment.Order
import com.privetec.sdk.combo.model.payment.PrivetecPurchaseOptions

/**
 * The order being paid and its purchase options, shared by the store activity and its screens.
 */
class StoreViewModel : ViewModel() {
    var order: Order? = null
    var options: PrivetecPurchaseOptions? = null
}
