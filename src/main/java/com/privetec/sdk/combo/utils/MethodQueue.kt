package com.privetec.sdk.combo.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Calls waiting for setup. executeAll runs them once, in the order they were queued.
 */
internal class MethodQueue {
    private val actions = ArrayList<suspend () -> Unit>()

    fun enqueue(action: suspend () -> Unit) {
        synchronized(actions) { actions.add(action) }
    }

    /**
     * Takes every queued action off the queue and runs them one after another on the main thread.
     */
    fun executeAll() {
        val pending = synchronized(actions) {
            val copy = ArrayList(actions)
            actions.clear()
            copy
        }
        if (pending.isEmpty()) return
        CoroutineScope(Dispatchers.Main).launch {
            pending.forEach { it() }
        }
    }

    fun removeAll() {
        synchronized(actions) { actions.clear() }
    }
}
