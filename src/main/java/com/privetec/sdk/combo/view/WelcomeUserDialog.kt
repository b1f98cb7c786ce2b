/*
 * Shows a small welcome banner at the top of the screen after login, picks the name and icon from
 * the credential type, and closes itself after three seconds. The constructor does all setup and
 * starts the countdown, so the timer is already running when setSwitchAccountListener is called.
 * The listener is read only when the switch text is tapped or the timer finishes, so it must be
 * set before either happens. Tapping switch dismisses the dialog, cancels the timer so onFinish is
 * not also reported, and then notifies the listener.
 */
package com.privetec.sdk.combo.view

import android.content.Context
import android.os.Build
import android.os.CountDownTimer
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.privetec.sdk.R
import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.account.PrivetecCredential
import com.privetec.sdk.combo.model.account.TapTapCredential
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.utils.hideNavigationBar
import com.privetec.sdk.core.view.BaseDialog

/**
 * 登录成功后Dialog
 */
internal class WelcomeUserDialog(
    context: Context,
    user: User,
    credential: Credential
) : BaseDialog(context) {

    private lateinit var comboWelcomeIvIcon: ImageView
    private lateinit var comboWelcomeTvId: TextView
    private lateinit var comboWelcomeTvSwitch: TextView
    /**
     * Kept so that a tap on switch can cancel the pending countdown; it stays null until
     * startTimer runs at the end of init.
     */
    private var timer: CountDownTimer? = null
    private var listener: WelcomeDialogListener? = null

    init {
        // The window is styled before setContentView, and the dialog is sized as a square whose
        // side is the welcome width dimension.
        window?.run {
            setGravity(Gravity.TOP)
            decorView.setBackgroundResource(android.R.color.transparent)
            val width = context.resources.getDimension(R.dimen.combo_welcome_dialog_width)
            setLayout(width.toInt(), width.toInt())
        }
        setContentView(R.layout.combo_welcome_layout)
        window?.run { openFullScreenModel(this) }
        hideNavigationBar(window)
        setCancelable(false)
        comboWelcomeIvIcon = findViewById(R.id.combo_welcome_iv_icon)
        comboWelcomeTvId = findViewById(R.id.combo_welcome_tv_id)
        comboWelcomeTvSwitch = findViewById(R.id.combo_welcome_tv_switch)
        // A credential of neither type leaves the layout's default text and icon as they are.
        if (credential is PrivetecCredential) {
            comboWelcomeTvId.text = getShowName(credential.mobile)
            comboWelcomeIvIcon.setImageResource(R.drawable.combo_privetec_icon)
        } else if (credential is TapTapCredential) {
            comboWelcomeTvId.text = getShowName(user.externalName)
            comboWelcomeIvIcon.setImageResource(R.drawable.combo_tap_icon)
        }
        comboWelcomeTvSwitch.setOnClickListener {
            dismiss()
            cancelTimer()
            listener?.onSwitchAccountListener()
        }
        startTimer()
    }

    private fun cancelTimer() {
        timer?.cancel()
    }


    interface WelcomeDialogListener {
        fun onSwitchAccountListener()
        fun onFinish()
    }

    /**
     * 设置 切换账号 监听
     */
    fun setSwitchAccountListener(listener: WelcomeDialogListener): WelcomeUserDialog {
        this.listener = listener
        return this
    }

    private fun getShowName(text: String): String {
        // Puts the given mobile number or external name into the welcome banner format string.
        return String.format(getStringById(R.string.combo_login_welcome_banner_text), text)
    }


    private fun openFullScreenModel(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp: WindowManager.LayoutParams = window.attributes
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
    }

    private fun startTimer() {
        // The timer runs 3000 ms in total with 1000 ms ticks; the ticks do nothing, so only
        // onFinish has an effect.
        timer = object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            // The listener is notified before the dialog is dismissed, and the dialog still closes
            // when no listener is set.
            override fun onFinish() {
                listener?.onFinish()
                dismiss()
            }
        }
        timer?.start()
    }


}
