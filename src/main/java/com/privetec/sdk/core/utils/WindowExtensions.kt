package com.privetec.sdk.core.utils

import android.view.Window

/**
 * Extension forms of the functions in WindowUtils.kt, kept in their own file because both forms
 * compile to the same static signature.
 */
fun Window.setFullScreen() {
    setFullScreen(this)
}

fun Window?.hideNavigationBar() {
    hideNavigationBar(this)
}

fun Window?.extendIntoNotchArea() {
    extendIntoNotchArea(this)
}
