/*
 * Modal confirmation dialog for removing an account. It inflates its layout, sizes the window to a
 * fixed dimen width with wrap-content height on a transparent background, and forwards button
 * presses to an optional listener. The listener is set through a chained setter before show().
 * Each button first notifies the listener and then dismisses the dialog.
 */
package com.privetec.sdk.seayooaccount.widget

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.privetec.sdk.core.utils.hideNavigationBar
import com.privetec.sdk.core.view.BaseDialog
import com.privetec.sdk.seayooaccount.R

/****************************
 * 功能描述：移除账号提示
 ****************************/
internal class DeleteAccountTipDialog(context: Context) : BaseDialog(context) {

    private lateinit var contentTextView: TextView
    private lateinit var btnCancel: Button
    private lateinit var btnConfirm: Button
    private var listener: DeleteAccountTipDialogListener? = null

    /**
     * Returns this so the call can be chained. If no listener is set, both buttons only dismiss.
     */
    fun setDeleteAccountTipDialogListener(listener: DeleteAccountTipDialogListener): DeleteAccountTipDialog {
        this.listener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.let { it.hideNavigationBar() }
        val view = LayoutInflater.from(context)
            .inflate(R.layout.privetec_account_delete_account_tip_dialog, null)
        setContentView(view)
        window?.run {
            // A transparent decor view lets the inflated layout's own background define the
            // dialog's shape.
            decorView.setBackgroundResource(android.R.color.transparent)
            val res = context.resources

            val width = res.getDimension(R.dimen.privetec_account_delete_account_tip_dialog_width)
            setLayout(width.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // Back presses and outside taps do not close the dialog, so only the two buttons can end
        // it.
        setCancelable(false)

        contentTextView = view.findViewById(R.id.privetec_account_delete_account_tip_dialog_tv_content)
        btnCancel = view.findViewById(R.id.privetec_account_delete_account_tip_dialog_btn_cancel)
        btnConfirm = view.findViewById(R.id.privetec_account_delete_account_tip_dialog_btn_confirm)

        btnCancel.setOnClickListener {
            listener?.onCancelListener()
            dismiss()
        }

        btnConfirm.setOnClickListener {
            listener?.onConfirmListener()
            dismiss()
        }
    }

    /**
     * Callbacks run before dismiss(), one per button.
     */
    interface DeleteAccountTipDialogListener {

        fun onConfirmListener()
        fun onCancelListener()
    }
}
