package com.privetec.sdk.core.bus

import org.greenrobot.eventbus.EventBus

/**
 * 事件总线, over EventBus.getDefault(). Subscribers mark their handlers with @Subscribe.
 */
object Bus {
    private val eventBus: EventBus
        get() = EventBus.getDefault()

    /**
     * Registering an already registered subscriber does nothing.
     */
    fun register(subscriber: Any) {
        if (!eventBus.isRegistered(subscriber)) {
            eventBus.register(subscriber)
        }
    }

    fun unregister(subscriber: Any) {
        eventBus.unregister(subscriber)
    }

    fun <T : Any> post(event: T) {
        eventBus.post(event)
    }

    fun postSticky(event: Any) {
        eventBus.postSticky(event)
    }
}
