/*
 * Builds a fixed-width, non-cancelable two-button alert whose setters return the dialog so calls
 * can be chained. Buttons and the divider stay as the layout defines them until the matching
 * setter makes them visible, and each button can close the dialog before running its listener.
 */
package com.privetec.sdk.combo.view

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.privetec.sdk.R
import com.privetec.sdk.core.utils.hideNavigationBar
import com.privetec.sdk.core.view.BaseDialog

class AlertDialog

/**
 * context is kept so the color overload can resolve color resources.
 */
constructor(private val context: Context) : BaseDialog(context) {
    private lateinit var tvTitle: TextView
    private lateinit var tvContent: TextView
    private lateinit var btnLeft: Button
    private lateinit var btnRight: Button
    private lateinit var line2: View

    init {
        window?.apply {
            decorView.setBackgroundResource(android.R.color.transparent)
            setLayout(
                context.resources.getDimension(R.dimen.combo_sign_in_fail_dialog_width).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        setContentView(R.layout.combo_alert_layout)
        window.hideNavigationBar()
        // Back presses and outside taps cannot close it, so it closes through the button handlers
        // or an explicit dismiss.
        setCancelable(false)
        tvTitle = findViewById(R.id.combo_alert_dialog_tv_title)
        tvContent = findViewById(R.id.combo_alert_dialog_tv_content)
        btnLeft = findViewById(R.id.combo_alert_dialog_btn_known)
        btnRight = findViewById(R.id.combo_alert_dialog_btn_switch)
        line2 = findViewById(R.id.combo_alert_dialog_line2)
    }

    fun setContentTitle(title: String): AlertDialog {
        tvTitle.text = title
        return this
    }

    fun setContentText(content: String): AlertDialog {
        // Short texts are centered and longer ones start-aligned: a 13-character message is
        // centered, while a 16-character one is not.
        tvContent.gravity =
            if (content.length < 16) Gravity.CENTER else Gravity.START
        tvContent.text = content
        return this
    }

    fun setLeftButtonText(
        text: String?,
        listener: AlertDialogLeftListener?,
        dismissDialog: Boolean = true
    ): AlertDialog {
        btnLeft.visibility = View.VISIBLE
        // A null text keeps the label defined in the layout.
        if (text != null) {
            btnLeft.text = text
        }
        btnLeft.setOnClickListener {
            // With dismissDialog false the dialog stays open after the listener runs.
            if (dismissDialog) {
                dismiss()
            }
            listener?.onLeftClickListener()
        }
        return this
    }

    fun setLeftButtonText(
        color: Int,
        text: String?,
        listener: AlertDialogLeftListener?,
        dismissDialog: Boolean = true
    ): AlertDialog {
        // color is a color resource id, resolved against the stored context before the shared
        // setup runs.
        btnLeft.setTextColor(ContextCompat.getColor(context, color))
        return setLeftButtonText(text, listener, dismissDialog)
    }

    fun setRightButtonText(
        msg: String?,
        listener: AlertDialogRightListener?,
        dismissDialog: Boolean = true
    ): AlertDialog {
        btnRight.visibility = View.VISIBLE
        // The divider between the buttons is only shown together with the right button.
        line2.visibility = View.VISIBLE
        msg?.let {
            btnRight.text = msg
        }
        btnRight.setOnClickListener {
            if (dismissDialog) {
                dismiss()
            }
            listener?.onRightClickListener()
        }
        return this
    }

    interface AlertDialogRightListener {
        fun onRightClickListener()
    }

    interface AlertDialogLeftListener {
        fun onLeftClickListener()
    }
}
