package com.privetec.sdk.seayooaccount.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image that is checked or not (an agreement box, a drop-down arrow); its src is a state list
 * whose selected state is the checked look.
 */
class PrivetecCheckImageView : AppCompatImageView {

    private var listener: ClickListener? = null
    private var checked = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        isSelected = false
        super.setOnClickListener { onClick() }
    }

    fun isCheck(): Boolean = checked

    /** Toggles the state and tells the listener. */
    fun onClick() {
        checked = !checked
        isSelected = checked
        listener?.onClickListener(checked)
    }

    fun setOnClickListener(listener: ClickListener) {
        this.listener = listener
    }

    interface ClickListener {
        fun onClickListener(check: Boolean)
    }
}
