package com.privetec.sdk.core.view

import android.app.Dialog
import android.content.Context
import android.view.WindowManager
import com.privetec.sdk.R
import com.privetec.sdk.core.utils.LanguageLocalization
import com.privetec.sdk.core.utils.hideNavigationBar

/**
 * Base of the SDK's dialogs: no title, transparent window background; layouts and strings in
 * LanguageLocalization's locale, on the given context's window.
 */
open class BaseDialog(context: Context) :
    Dialog(LanguageLocalization.wrap(context), R.style.ComboBaseDialog) {

    /**
     * The window is shown unfocusable, so the system bars of an immersive game do not come back,
     * and takes focus again once its navigation bar is hidden.
     */
    override fun show() {
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        super.show()
        window?.hideNavigationBar()
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }
}
