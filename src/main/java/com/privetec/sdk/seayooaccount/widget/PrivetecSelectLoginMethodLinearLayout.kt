/*
 * Shows a two-option row for choosing one-time-code login or password login. Each click recolors
 * both options and then tells the listener which method was picked. The clicked option gets the
 * edit-text color and the other option gets the muted method color. Until the first click, the
 * colors come from the inflated layout. If no listener has been set yet, a click only swaps the
 * colors.
 */
package com.privetec.sdk.seayooaccount.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.privetec.sdk.seayooaccount.R

class PrivetecSelectLoginMethodLinearLayout : LinearLayout {

    private lateinit var tvLoginOtp: TextView
    private lateinit var tvLoginPassword: TextView
    private var loginMethodListener: OnLoginMethodSelectedListener? = null

    constructor(context: Context) : super(context) {
        val inflater: LayoutInflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot set to true, the layout's views become children of this LinearLayout.
        // That is why the findViewById calls below must come after the inflate.
        inflater.inflate(R.layout.privetec_account_login_method_linear_layout, this, true)
        tvLoginOtp = findViewById(R.id.privetec_account_login_fragment_tv_login_otp)
        tvLoginPassword = findViewById(R.id.privetec_account_login_fragment_tv_login_password)
        // initView registers click handlers on both text views, so both lateinit fields must
        // already be assigned here.
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val inflater: LayoutInflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.privetec_account_login_method_linear_layout, this, true);
        tvLoginOtp = findViewById(R.id.privetec_account_login_fragment_tv_login_otp)
        tvLoginPassword = findViewById(R.id.privetec_account_login_fragment_tv_login_password)
        initView()
    }

    /**
     * The two handlers mirror each other. Each sets the same pair of colors in the opposite
     * direction, so exactly one option looks active after any click.
     */
    private fun initView() {
        tvLoginOtp.setOnClickListener {
            tvLoginOtp.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.privetec_account_edittext_text_color
                )
            )
            tvLoginPassword.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.privetec_account_login_method_text_color
                )
            )
            // The safe call lets a click before setOnLoginMethodSelectedListener only change
            // colors.
            loginMethodListener?.onOtpLoginSelected()
        }

        tvLoginPassword.setOnClickListener {
            tvLoginPassword.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.privetec_account_edittext_text_color
                )
            )
            tvLoginOtp.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.privetec_account_login_method_text_color
                )
            )
            loginMethodListener?.onPasswordLoginSelected()
        }
    }

    /**
     * Replaces any earlier listener, so only one receiver is ever notified.
     */
    fun setOnLoginMethodSelectedListener(listener: OnLoginMethodSelectedListener) {
        this.loginMethodListener = listener
    }

    interface OnLoginMethodSelectedListener {
        fun onOtpLoginSelected()
        fun onPasswordLoginSelected()
    }
}
