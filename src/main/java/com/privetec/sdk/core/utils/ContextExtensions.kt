package com.privetec.sdk.core.utils

import android.content.Context
import android.content.Intent

/**
 * Extension forms of functions that are also called as plain functions; they live in a file of
 * their own because both forms compile to the same static signature.
 */
fun Context.startSafeActivity(intent: Intent) {
    startSafeActivity(this, intent)
}

fun Any?.toJson(): String = toJson(this)
