/*
 * Stand-in for the ThinkingData analytics module (Module.THINKING_DATA, "thinking_data"). Nothing is
 * sent anywhere: each event AnalyticsManager hands it is recorded in events and printed.
 */
package com.privetec.sdk.tinkingdata

import android.app.Activity
import com.privetec.sdk.combo.manager.IAnalytics
import com.privetec.sdk.combo.model.ClickAdEvent
import com.privetec.sdk.combo.model.GameActiveEvent
import com.privetec.sdk.combo.model.LoginEvent
import com.privetec.sdk.combo.model.PurchaseEvent
import com.privetec.sdk.combo.model.RegisterEvent
import com.privetec.sdk.combo.model.ShowAdCompletionEvent

class ThinkingData : IAnalytics {
    /**
     * What was handed over, oldest first, e.g. "login LoginEvent(...)".
     */
    val events: MutableList<String> = mutableListOf()

    override fun setup(activity: Activity, thinkingDataDistinctId: String) {
        record("setup distinct_id = $thinkingDataDistinctId")
    }

    override fun promoPseudoPurchase(amount: Int) {
        record("promo_pseudo_purchase amount = $amount")
    }

    override fun onLogin(event: LoginEvent) {
        record("login $event")
    }

    override fun onRegister(event: RegisterEvent) {
        record("register $event")
    }

    override fun onPurchase(event: PurchaseEvent) {
        record("purchase $event")
    }

    override fun onClickAd(event: ClickAdEvent) {
        record("click_ad $event")
    }

    override fun onShowAdCompletion(event: ShowAdCompletionEvent) {
        record("show_ad_completion $event")
    }

    override fun onGameActive(event: GameActiveEvent) {
        record("game_active")
    }

    private fun record(event: String) {
        synchronized(events) { events.add(event) }
        println("ThinkingData: $event")
    }
}
