package com.privetec.sdk.combo.interfaces

import android.app.Activity
import android.content.Context
import com.privetec.sdk.combo.model.Feature
import com.privetec.sdk.combo.model.payment.Order
import com.privetec.sdk.combo.model.payment.PurchaseOptions
import com.privetec.sdk.combo.model.payment.StoreContext

/**
 * A payment module. It reports results by posting purchase messages on the Bus.
 */
interface IStore : IModule {
    fun setup(context: Context, storeParameters: StoreParameters)

    fun <T : PurchaseOptions> purchase(activity: Activity, order: Order, purchaseOptions: T)

    /**
     * What the module sends with confirm-order.
     */
    fun getStoreContext(): StoreContext

    fun isFeatureAvailable(feature: Feature): Boolean
}

/**
 * What a payment module is set up with.
 */
data class StoreParameters(
    val endpoint: String,
    val gameId: String,
    val publishableKey: String,
    val distro: String,
)
