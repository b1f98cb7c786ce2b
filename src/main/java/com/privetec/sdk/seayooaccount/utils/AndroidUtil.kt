/*
 * Both methods return without effect when the activity, the input service or the view they need is
 * missing.
 */
package com.privetec.sdk.seayooaccount.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

/**
 * Soft keyboard of the account pages.
 */
internal object AndroidUtil {

    fun hideKeyBoard(activity: Activity?) {
        activity ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // With nothing focused, the decor view's token is used, so the keyboard can still be
        // hidden.
        val token = (activity.currentFocus ?: activity.window?.decorView)?.windowToken ?: return
        imm.hideSoftInputFromWindow(token, 0)
    }

    fun showKeyBoard(activity: Activity?) {
        activity ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // Showing needs a focused view; with none, nothing happens.
        val focus = activity.currentFocus ?: return
        imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT)
    }
}
