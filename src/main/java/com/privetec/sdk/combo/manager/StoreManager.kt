/*
 * Routes purchases through the first registered store module and reports every outcome to
 * Callback. loadModules must run before any other member, because it fills the lateinit store map
 * and subscribes this object to the Bus. setup then configures each store in turn. A purchase
 * first has the server confirm the order token, keeps the confirmed order, and hands that order to
 * the store. The store's results come back as Bus messages, which are handled on the main thread
 * and turned into callbacks, plus a PurchaseEvent on success.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity
import android.content.Context

import com.privetec.sdk.combo.Callback
import com.privetec.sdk.combo.interfaces.IStore
import com.privetec.sdk.combo.interfaces.StoreParameters
import com.privetec.sdk.combo.model.Feature
import com.privetec.sdk.combo.model.Module
import com.privetec.sdk.combo.model.PurchaseCancelMessage
import com.privetec.sdk.combo.model.PurchaseEvent
import com.privetec.sdk.combo.model.PurchaseFailMessage
import com.privetec.sdk.combo.model.PurchasePendingMessage
import com.privetec.sdk.combo.model.PurchaseSuccessMessage
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.FeatureNotAvailable
import com.privetec.sdk.combo.model.payment.Order
import com.privetec.sdk.combo.model.payment.StoreConfirmOrderResult
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.printStackTrace

import java.util.EnumMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

internal object StoreManager {

    private val tag = "StoreManager"

    /**
     * Assigned only by loadModules; any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var storeMap: EnumMap<Module, IStore>

    // order confirmed by the server for the purchase in progress
    private var curOrder: Order? = null

    internal fun loadModules(storeMap: EnumMap<Module, IStore>) {
        this.storeMap = storeMap
        // Registration is what lets the @Subscribe handlers below receive store results; onDestroy
        // removes it.
        Bus.register(this)
    }

    fun onDestroy() {
        LogUtils.d({ tag }, { "onDestroy" })
        Bus.unregister(this)
    }

    fun setup(context: Context, storeParameters: StoreParameters) {
        storeMap.forEach {
            it.value.setup(context, storeParameters)
        }
    }

    fun purchase(activity: Activity, orderToken: String) {
        LogUtils.d ({ tag },{ "purchase orderToken: $orderToken" })
        if (storeMap.isEmpty()) {
            LogUtils.e(tag, "purchase storeMap.isEmpty")
            Callback.onPurchaseFail(InternalError(FeatureNotAvailable()))
            return
        }
        try {
            // EnumMap iterates in Module declaration order, so only the earliest declared store is
            // ever asked to purchase. The catch covers only synchronous failures, since
            // confirmOrder launches a coroutine and returns at once.
            val store = storeMap.values.first()
            confirmOrder(activity, orderToken, store)
        } catch (e: Exception) {
            LogUtils.e({ tag }, { "purchase exception $e " })
            printStackTrace { e }
            val error = Errors.create(e)
            ErrorTrackingManager.captureException(error)
            Callback.onPurchaseFail(error)
        }

    }

    private fun confirmOrder(
        activity: Activity, orderToken: String, store: IStore
    ) {
        // Each call creates a new scope that is not tied to the activity. Inside it, only
        // InternalError is caught and turned into a fail callback.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val orderInfo: StoreConfirmOrderResult = ComboClient.confirmOrder(
                    orderToken, store.getStoreContext()
                )
                LogUtils.d ({ tag },{ "confirmOrder result: $orderInfo" })
                // Saved before the store purchase starts so that postPurchaseEvent can read it
                // when success arrives; each new purchase overwrites it.
                curOrder = orderInfo.order

                store.purchase(
                    activity,
                    orderInfo.order,
                    orderInfo.purchaseOptions
                )
            } catch (e: InternalError) {
                LogUtils.e({ tag }, { "confirmOrder fail $e" })
                ErrorTrackingManager.captureException(e)
                Callback.onPurchaseFail(e)
            }
        }
    }

    /**
     * Returns true as soon as any store reports the feature; an empty map yields false.
     */
    fun isFeatureAvailable(feature: Feature): Boolean {
        for (store in storeMap.values) {
            // splicing all stores' features to determine whether the feature is available
            if (store.isFeatureAvailable(feature)) {
                return true
            }
        }
        return false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPurchaseFail(event: PurchaseFailMessage) {
        LogUtils.d (tag, "onPurchaseFail ${event.error}")
        ErrorTrackingManager.captureException(event.error) { }
        Callback.onPurchaseFail(event.error)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPurchaseCancel(event: PurchaseCancelMessage) {
        LogUtils.d ({ tag },{ "onPurchaseCancel $event" })
        // Cancel is reported through the fail callback, with the error carried by the message.
        Callback.onPurchaseFail(event.error)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPurchasePending(event: PurchasePendingMessage) {
        LogUtils.d ({ tag },{ "onPurchasePending $event" })
        // Pending is likewise reported as a failure, not as a separate state.
        Callback.onPurchaseFail(event.error)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPurchaseSuccess(event: PurchaseSuccessMessage) {
        LogUtils.d ({ tag },{ "onPurchaseSuccess $event" })
        // Only a success without a transaction notifies the callback and posts the event; with a
        // transaction present, this handler does nothing.
        if (event.transaction == null) {
            Callback.onPurchaseSuccess(event.orderId)

            postPurchaseEvent()
        }
    }

    val moduleVersionNames: Map<String, String>
        get() {
        // Rebuilt on every read and keyed by module name, so two modules sharing a moduleName keep
        // only the later one's version.
        val map = mutableMapOf<String, String>()
        for ((module, store) in storeMap) {
            map[module.moduleName] = store.version
        }
        return map
    }

    private fun postPurchaseEvent() {
        // Posts nothing if no order has been confirmed yet.
        curOrder?.also {
            val event = PurchaseEvent(
                it.amount, it.currency, it.orderId, it.productId, it.productName,
                it.quantity, it.status, it.store, IdPManager.user?.comboId ?: ""
            )
            Bus.post(event)
        }
    }
}
