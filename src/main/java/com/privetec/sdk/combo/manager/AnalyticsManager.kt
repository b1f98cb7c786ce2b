package com.privetec.sdk.combo.manager

import android.app.Activity
import android.content.Context
import com.privetec.sdk.combo.model.ClickAdEvent
import com.privetec.sdk.combo.model.GameActiveEvent
import com.privetec.sdk.combo.model.LoginEvent
import com.privetec.sdk.combo.model.Module
import com.privetec.sdk.combo.model.PurchaseEvent
import com.privetec.sdk.combo.model.RegisterEvent
import com.privetec.sdk.combo.model.ShowAdCompletionEvent
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import java.util.EnumMap
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * An analytics module (Module's thinking_data, kwaimonitor, trackingio, gdt, applog and
 * solar_engine entries). Every member has a default, so a module overrides only what it reports.
 */
interface IAnalytics {
    fun setup(activity: Activity, thinkingDataDistinctId: String) {}

    /**
     * Properties sent with every event, handed to the game with setup success.
     */
    fun getSuperProperties(context: Context): Map<String, Any> = emptyMap()

    fun promoPseudoPurchase(amount: Int) {}

    fun onLogin(event: LoginEvent) {}

    fun onRegister(event: RegisterEvent) {}

    fun onPurchase(event: PurchaseEvent) {}

    fun onClickAd(event: ClickAdEvent) {}

    fun onShowAdCompletion(event: ShowAdCompletionEvent) {}

    fun onGameActive(event: GameActiveEvent) {}
}

/**
 * Hands setup, the pseudo purchase and the SDK's analytics events from the Bus on to every loaded
 * analytics module.
 */
internal object AnalyticsManager {
    private const val tag = "AnalyticsManager"
    private var analyticsMap: EnumMap<Module, IAnalytics> = EnumMap(Module::class.java)

    /**
     * Takes the loaded modules that are analytics modules, and registers for the events.
     */
    internal fun loadModules(modules: EnumMap<Module, Any>) {
        analyticsMap = EnumMap(Module::class.java)
        modules.forEach { (module, instance) ->
            if (instance is IAnalytics) analyticsMap[module] = instance
        }
        Bus.register(this)
    }

    fun setup(activity: Activity, thinkingDataDistinctId: String) {
        analyticsMap.values.forEach { it.setup(activity, thinkingDataDistinctId) }
    }

    /**
     * The ThinkingData module's super properties; empty without that module.
     */
    fun getThinkingDataSuperProperties(context: Context): Map<String, Any> {
        return analyticsMap[Module.THINKING_DATA]?.getSuperProperties(context) ?: emptyMap()
    }

    fun promoPseudoPurchase(amount: Int) {
        LogUtils.d({ tag }, { "promoPseudoPurchase amount = $amount" })
        analyticsMap.values.forEach { it.promoPseudoPurchase(amount) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(event: LoginEvent) {
        analyticsMap.values.forEach { it.onLogin(event) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRegisterEvent(event: RegisterEvent) {
        analyticsMap.values.forEach { it.onRegister(event) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPurchaseEvent(event: PurchaseEvent) {
        analyticsMap.values.forEach { it.onPurchase(event) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClickAdEvent(event: ClickAdEvent) {
        analyticsMap.values.forEach { it.onClickAd(event) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowAdCompletionEvent(event: ShowAdCompletionEvent) {
        analyticsMap.values.forEach { it.onShowAdCompletion(event) }
    }

    /**
     * Sticky, so activation posted before the modules loaded still arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onGameActiveEvent(event: GameActiveEvent) {
        analyticsMap.values.forEach { it.onGameActive(event) }
    }
}
