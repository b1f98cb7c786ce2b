/*
 * Implements the store by configuring the networking client in setup and opening the cashier
 * screen in purchase. setup must run before any StoreClient request, since StoreClient.init
 * assigns its lateinit fields.
 */
package com.privetec.sdk.seayoostore

import android.app.Activity
import android.content.Context
import com.privetec.sdk.combo.interfaces.ILifeCycle
import com.privetec.sdk.combo.interfaces.IStore
import com.privetec.sdk.combo.interfaces.StoreParameters
import com.privetec.sdk.combo.model.Feature
import com.privetec.sdk.combo.model.payment.Order
import com.privetec.sdk.combo.model.payment.PurchaseOptions
import com.privetec.sdk.combo.model.payment.PrivetecPurchaseOptions
import com.privetec.sdk.combo.model.payment.StoreContext
import com.privetec.sdk.seayoostore.networking.StoreClient
import com.privetec.sdk.seayoostore.view.PrivetecStoreActivity

class PrivetecStore : IStore,
    ILifeCycle {

    override fun setup(context: Context, storeParameters: StoreParameters) {

        // StoreClient appends "/v1" to this endpoint, so the endpoint should not end with that
        // version path.
        StoreClient.init(storeParameters.endpoint)
    }

    override fun <T : PurchaseOptions> purchase(
        activity: Activity,
        order: Order,
        purchaseOptions: T
    ) {
        // Callers must pass PrivetecPurchaseOptions. Any other PurchaseOptions subtype throws
        // ClassCastException here.
        PrivetecStoreActivity.showCashier(activity, order, purchaseOptions as PrivetecPurchaseOptions)
    }

    override fun getStoreContext(): StoreContext {
        // Returns a new empty StoreContext on each call, with no members to override.
        return object : StoreContext {}
    }

    override fun isFeatureAvailable(feature: Feature): Boolean {
        // Only PRODUCT_QUANTITY is reported as available, and every other feature gives false.
        return feature == Feature.PRODUCT_QUANTITY
    }

    override fun getVersion(): String {
        return "1.22.0"
    }
}
