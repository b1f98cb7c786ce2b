/*
 * Turns view and AdapterView listener callbacks into conflated Flows. Each flow installs its
 * listener when collected, sends events with trySend, and removes the listener in awaitClose once
 * collection ends. Each flow sets the view's single listener slot, so collecting two of them on
 * one view leaves only the later listener active.
 */
package com.privetec.sdk.core.view

import android.view.MotionEvent
import android.view.View
import android.widget.Adapter
import android.widget.AdapterView
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate

/**
 * View的点击事件
 */
fun View.clicks(): Flow<Unit> = callbackFlow {
    setOnClickListener { trySend(Unit) }
    awaitClose { setOnClickListener(null) }
}.conflate()

/**
 * View的长按事件
 */
fun View.longClicks(): Flow<Unit> = callbackFlow {
    setOnLongClickListener {
        trySend(Unit)
        // Returning true consumes the long press, so no click follows it.
        true
    }
    awaitClose { setOnLongClickListener(null) }
}.conflate()

/**
 * View的触摸事件
 */
fun View.touches(
    handled: (MotionEvent) -> Boolean = { event -> event.actionMasked == MotionEvent.ACTION_UP }
): Flow<MotionEvent> = callbackFlow {
    setOnTouchListener { _, event ->
        // Only events accepted by handled click the view and are emitted and consumed; by default
        // that is just ACTION_UP.
        return@setOnTouchListener if (handled(event)) {
            // Consuming the touch skips the view's own click handling, so the click is performed
            // here instead.
            performClick()
            trySend(event)
            true
        } else {
            false
        }
    }
    awaitClose { setOnTouchListener(null) }
}.conflate()

/**
 * AdapterView的Item点击事件
 */
fun <T : Adapter> AdapterView<T>.itemClicks(): Flow<Int> = callbackFlow {
    setOnItemClickListener { _, _, position, _ ->
        trySend(position)
    }
    awaitClose { onItemClickListener = null }
}.conflate()

/**
 * Works like itemClicks, but emits the parent, view, position and id together as one event.
 */
fun <T : Adapter> AdapterView<T>.itemClickEvents(): Flow<AdapterViewItemClickEvent> = callbackFlow {
    setOnItemClickListener { parent, view, position, id ->
        trySend(
            AdapterViewItemClickEvent(
                parent = parent,
                view = view,
                position = position,
                id = id
            )
        )
    }
    awaitClose { onItemClickListener = null }
}.conflate()
