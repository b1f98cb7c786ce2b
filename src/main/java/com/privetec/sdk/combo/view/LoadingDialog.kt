package com.privetec.sdk.combo.view

import android.content.Context
import com.privetec.sdk.R
import com.privetec.sdk.core.view.BaseDialog

/**
 * A spinner over the game while a request runs; the player cannot cancel it.
 */
class LoadingDialog(context: Context) : BaseDialog(context) {

    init {
        window?.decorView?.setBackgroundResource(android.R.color.transparent)
        setContentView(R.layout.combo_loading_dialog)
        setCancelable(false)
    }
}
