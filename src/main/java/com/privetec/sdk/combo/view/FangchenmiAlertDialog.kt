/*
 * Shows a non-cancelable single-button notice whose button can also be pressed by a countdown. The
 * listener should be set before the countdown ends, because the countdown finishes by clicking the
 * button, and the click handler then stops the timer, closes the dialog and runs the listener.
 */
package com.privetec.sdk.combo.view

import android.content.Context
import android.view.ViewGroup
import android.widget.Button
import com.privetec.sdk.R
import com.privetec.sdk.core.view.BaseDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FangchenmiAlertDialog

constructor(private val context: Context) : BaseDialog(context) {
    private lateinit var btnKnow: Button
    // Holds the running countdown so that both the click handler and a restart can cancel it.
    private var timerJob: Job? = null

    init {
        window?.apply {
            decorView.setBackgroundResource(android.R.color.transparent)
            setLayout(
                context.resources.getDimension(R.dimen.combo_sign_in_fail_dialog_width).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        setContentView(R.layout.combo_fangchenmi_alert_layout)
        setCancelable(false)
        btnKnow = findViewById(R.id.combo_alert_dialog_btn_known)
    }

    fun setKnowBtnClickListener(listener: FangchenmiAlertDialogListener?): FangchenmiAlertDialog {
        btnKnow.setOnClickListener {
            timerJob?.cancel()
            dismiss()
            listener?.onClickListener()
        }
        return this
    }

    // Counts down from 10 seconds, then closes the dialog through the button
    fun setStartTimer() {
        // A tap on the button cancels the countdown, so the listener runs once.
        timerJob?.cancel()
        timerJob = MainScope().launch {
            // Eleven steps show "(10s)" down to "(0s)", each held for one second, so the click
            // comes about eleven seconds after the start.
            for (i in 10 downTo (0)) {
                withContext(Dispatchers.Main) {
                    btnKnow.text = "(${i}s)"
                }
                delay(1000)
            }
            // If no click listener has been set, this tap does nothing and the dialog stays open.
            btnKnow.performClick()
        }
    }

    interface FangchenmiAlertDialogListener {
        fun onClickListener()
    }
}
