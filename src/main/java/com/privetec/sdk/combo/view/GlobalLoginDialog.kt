/*
 * Shows a full-screen login chooser that the back key cannot dismiss, with at most one copy open
 * through the companion's static reference. Creating the dialog inflates the layout and binds the
 * views. It then shows guest login only when IdPManager reports the guest IdP as available, and
 * picks the welcome text from the last credential's IdP. Closing reports a UserCancelled error to
 * IdPManager. Choosing guest hands control to IdPManager.login.
 */
package com.privetec.sdk.combo.view

import android.app.Activity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.privetec.sdk.R
import com.privetec.sdk.combo.manager.IdPManager
import com.privetec.sdk.combo.model.LoginCancelMessage
import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.account.IdP
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.cause.UserCancelled
import com.privetec.sdk.core.utils.ToastUtils
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.utils.setFullScreen
import com.privetec.sdk.core.view.BaseDialog

class GlobalLoginDialog(activity: Activity, private val lastCredential: Credential? = null) : BaseDialog(activity) {

    companion object {
        /**
         * Holds the most recently shown dialog. Dismissing does not clear it, so it still points
         * at the closed instance.
         */
        private var globalLoginDialog: GlobalLoginDialog? = null

        /**
         * 显示全局登录弹框
         */
        fun show(activity: Activity, lastCredential: Credential? = null) {
            // Closes any previous dialog first, so a repeated show call never stacks two dialogs.
            dismiss()
            globalLoginDialog = GlobalLoginDialog(activity, lastCredential)
            globalLoginDialog?.show()
        }

        /**
         * 关闭全局登录弹框
         */
        fun dismiss() {
            globalLoginDialog?.dismiss()
        }
    }

    private lateinit var closeBtn: ImageView
    private lateinit var emailLoginBtn: LinearLayout
    private lateinit var guestLoginBtn: LinearLayout
    private lateinit var otherLoginMethods: LinearLayout
    private lateinit var ivGuestRecent: ImageView
    private lateinit var tvWelcome: TextView

    init {
        setContentView(R.layout.combo_activity_global_login)
        // Since the back key cannot close the dialog, the close button is the only way out that
        // reports a cancellation.
        setCancelable(false)
        window?.let {
            it.setFullScreen()
            it.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
            )
        }
        // Must run before anything below, because reading a lateinit view before it is assigned
        // throws.
        initView()
        // The "or" separator is shown or hidden together with the guest button.
        if (IdPManager.isIdpAvailable(IdP.GUEST)) {
            guestLoginBtn.visibility = View.VISIBLE
            otherLoginMethods.visibility = View.VISIBLE
        } else {
            guestLoginBtn.visibility = View.GONE
            otherLoginMethods.visibility = View.GONE
        }

        // 根据上次登录的方式显示欢迎语和最近登录标记
        lastCredential?.let {
            // With no last credential this block is skipped, and the welcome text keeps whatever
            // the layout sets.
            when (IdP.fromDomain(it.idp)) {
                IdP.GUEST -> {
                    ivGuestRecent.visibility = View.VISIBLE
                    tvWelcome.text = getStringById(R.string.combo_login_welcome_back_title)
                }
                // Privetec accounts get the welcome-back title but no recent marker; only guest
                // shows it.
                IdP.PRIVETEC_ACCOUNT -> {
                    tvWelcome.text = getStringById(R.string.combo_login_welcome_back_title)
                }
                else -> tvWelcome.text = getStringById(R.string.combo_login_welcome_title)
            }
        }

        closeBtn.setOnClickListener {
            // Closes the dialog first, then tells IdPManager the login was cancelled.
            dismiss()
            IdPManager.onLoginCancel(LoginCancelMessage(Errors.create(UserCancelled())))
        }
        emailLoginBtn.setOnClickListener {
            ToastUtils.showLong("功能未开放")
        }
        guestLoginBtn.setOnClickListener {
            guestLogin()
        }
    }

    private fun initView() {
        closeBtn = findViewById(R.id.iv_close)
        emailLoginBtn = findViewById(R.id.ll_btn_email)
        guestLoginBtn = findViewById(R.id.ll_btn_guest)
        otherLoginMethods = findViewById(R.id.ll_or)
        ivGuestRecent = findViewById(R.id.iv_guest_recent)
        tvWelcome = findViewById(R.id.tv_welcome)
    }

    private fun guestLogin() {
        // The dialog is closed before the guest login starts.
        dismiss()
        IdPManager.login(IdP.GUEST)
    }
}
