/*
 * Runs a phone-number login screen that has two modes, SMS one-time code and password, chosen
 * through llLogins and held in selectedLoginMethod. Requesting a code, or submitting a password,
 * goes through createCaptcha to CreateCaptchaPresenter. onCreateCaptchaSuccess then either
 * continues at once or shows a captcha through CaptchaManager, and handleLogin turns the result
 * into an SMS request or a password login on LoginPresenter. The presenters answer through the
 * ILoginMVP.View and ICreateCaptchaMVP.View callbacks here, which toggle loading state, move to
 * real-name or device-grant screens, or notify AccountApi's listener and finish. initView reads
 * the lateinit loginPresenter, so initPresenter must have run first.
 */
package com.privetec.sdk.seayooaccount.view

import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.startWebContentActivity
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.UIUtils
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.entity.CreateCaptchaResult
import com.privetec.sdk.seayooaccount.entity.LoginSuccessResult
import com.privetec.sdk.seayooaccount.manager.QuickLoginManager
import com.privetec.sdk.seayooaccount.mvp.ICreateCaptchaMVP
import com.privetec.sdk.seayooaccount.mvp.ILoginMVP
import com.privetec.sdk.seayooaccount.presenter.BasePresenter
import com.privetec.sdk.seayooaccount.presenter.CreateCaptchaPresenter
import com.privetec.sdk.seayooaccount.presenter.LoginPresenter
import com.privetec.sdk.seayooaccount.support.AccountApi
import com.privetec.sdk.seayooaccount.support.CaptchaManager
import com.privetec.sdk.seayooaccount.support.setAction
import com.privetec.sdk.seayooaccount.utils.AndroidUtil
import com.privetec.sdk.seayooaccount.utils.isHideCloseButton
import com.privetec.sdk.seayooaccount.utils.isHideEula
import com.privetec.sdk.seayooaccount.utils.isHideLogo
import com.privetec.sdk.seayooaccount.utils.HtmlUrlHelper
import com.privetec.sdk.seayooaccount.widget.CaptchaWebDialog
import com.privetec.sdk.seayooaccount.widget.FragmentViewPropertyDelegate
import com.privetec.sdk.seayooaccount.widget.PrivetecCheckImageView
import com.privetec.sdk.seayooaccount.widget.PrivetecPhoneEditRelativeLayout
import com.privetec.sdk.seayooaccount.widget.PrivetecPwdRelativeLayout
import com.privetec.sdk.seayooaccount.widget.PrivetecSelectLoginMethodLinearLayout
import com.privetec.sdk.seayooaccount.widget.PrivetecSmsRelativeLayout

/**
 * Fragment that serves as the view for both the login and captcha presenters, and as a
 * TouchAwareFragment whose onUserInteraction is fed by PrivetecAccountActivity while the fragment
 * is registered there.
 */
internal open class PrivetecAccountLoginFragment : BaseFragment(),
    ILoginMVP.View, ICreateCaptchaMVP.View, TouchAwareFragment {

    private lateinit var loginPresenter: LoginPresenter

    private lateinit var createCaptchaPresenter: CreateCaptchaPresenter

    private var captchaWebDialog: CaptchaWebDialog? = null

    /**
     * Set to true by getSmsCode once a code request has been sent, and passed as the first
     * argument of loginPresenter.doLogin; nothing in this class sets it back to false.
     */
    private var clickGetSmsStatus = false

    private val sperlPhone: PrivetecPhoneEditRelativeLayout by FragmentViewPropertyDelegate()
    private val ivClose: ImageView by FragmentViewPropertyDelegate()
    private val ivBack: ImageView by FragmentViewPropertyDelegate()
    private val btnEnterGame: Button by FragmentViewPropertyDelegate()
    private val ivProtocol: PrivetecCheckImageView by FragmentViewPropertyDelegate()
    private val tvProtocol: TextView by FragmentViewPropertyDelegate()
    private val rlProtocol: RelativeLayout by FragmentViewPropertyDelegate()
    private val rlOtherLogin: RelativeLayout by FragmentViewPropertyDelegate()
    private val ivTaptap: ImageView by FragmentViewPropertyDelegate()
    private val rlPwd: PrivetecPwdRelativeLayout by FragmentViewPropertyDelegate()
    private val ssrlSms: PrivetecSmsRelativeLayout by FragmentViewPropertyDelegate()
    private val llLogins: PrivetecSelectLoginMethodLinearLayout by FragmentViewPropertyDelegate()
    private val ivLogo: ImageView by FragmentViewPropertyDelegate()
    private val tvLogo: TextView by FragmentViewPropertyDelegate()

    /**
     * Starts as "login" and is replaced by the action string that onActionSuccess receives; the
     * OTP login sends whatever value is current.
     */
    private var curAction = "login"

    /**
     * Changed only by the llLogins listener; it picks the captcha action in createCaptcha and the
     * branch taken in doLoginWithAction and handleLogin.
     */
    private var selectedLoginMethod: LoginMethod = LoginMethod.OTP

    /**
     * Read from GlobalParameters on every access, so the value is not cached by the fragment.
     */
    private val privetecAccountDisablePasswordLogin: Boolean
        get() = GlobalParameters.getBooleanValue("privetec_account_disable_password_login")

    private val forgetPasswordUrl: String
        get() = GlobalParameters.getStringValue("privetec_account_forgot_password_url")

    enum class LoginMethod {
        OTP,
        PASSWORD
    }

    override fun initPresenter() {
        loginPresenter = LoginPresenter(this)
        createCaptchaPresenter = CreateCaptchaPresenter(this)
    }

    override fun initView() {
        handleBackIconVisibility()

        if (isHideLogo()) {
            ivLogo.visibility = View.GONE
            tvLogo.visibility = View.VISIBLE
        } else {
            ivLogo.visibility = View.VISIBLE
            tvLogo.visibility = View.GONE
        }

        // With password login disabled the selector is hidden, so selectedLoginMethod can never
        // leave OTP.
        llLogins.setVisibility(if (privetecAccountDisablePasswordLogin) View.GONE else View.VISIBLE)

        // Rapid repeat taps are dropped by UIUtils.isQuickDoubleClick before any keyboard or
        // presenter work happens.
        btnEnterGame.setOnClickListener {
            if (UIUtils.isQuickDoubleClick()) return@setOnClickListener
            LogUtils.i(TAG, "btnEnterGame setOnClickListener")
            doLoginWithAction()
        }

        ivClose.visibility = if (isHideCloseButton()) {
            View.GONE
        } else {
            View.VISIBLE
        }

        ivClose.setAction {
            doClose()
        }


        if (isHideEula()) {
            rlProtocol.visibility = View.GONE
        } else {
            rlProtocol.visibility = View.VISIBLE
        }

        // Tapping get-code does not start the countdown itself; it only starts the captcha flow,
        // and the countdown begins later in onActionSuccess once the SMS request succeeds.
        ssrlSms.setStartCountDownListener(object : PrivetecSmsRelativeLayout.StartCountDownListener {
            override fun onStartListener() {
                if (UIUtils.isQuickDoubleClick()) return
                LogUtils.i(TAG, "ssrlSms setStartCountDownListener")
                AndroidUtil.hideKeyBoard(activity)
                createCaptcha()
            }

            override fun onFinishListener() = Unit
        })

        ivProtocol.setAction {
            ivProtocol.onClick()
        }

        context?.let {
            HtmlUrlHelper.formatProtocolUrl(it, tvProtocol)
        }

        sperlPhone.setOnEditorActionListener(object :
            PrivetecPhoneEditRelativeLayout.OnEditorActionListener {
            override fun onEditorActionListener() {
                AndroidUtil.hideKeyBoard(activity)
            }

            // The get-code button is enabled only when the text length equals
            // LoginPresenter.MOBILE_LENGTH exactly, so a null, shorter or longer entry keeps it
            // disabled.
            override fun afterTextChanged(s: Editable?) {
                val phoneNum = s?.toString()
                ssrlSms.enableGetSmsCodeState(phoneNum != null && phoneNum.length == LoginPresenter.MOBILE_LENGTH)
            }
        })
        ssrlSms.setOnEditorActionListener(object : PrivetecSmsRelativeLayout.OnEditorActionListener {
            override fun onEditorActionListener() {
                AndroidUtil.hideKeyBoard(activity)
                readyLoginWithAction()
            }

            // Submits the OTP login only if the code is non-blank, exactly OTP_LENGTH long, and
            // not within 100 ms of the previous click, so the auto-submit and the keyboard action
            // cannot fire two logins back to back.
            private fun readyLoginWithAction() {
                val smsCode = ssrlSms.smsCode
                if (smsCode.isNullOrBlank())
                    return
                if (smsCode.length != LoginPresenter.OTP_LENGTH)
                    return
                if (UIUtils.isQuickDoubleClick(100)) {
                    LogUtils.d(
                        { "PrivetecAccountLoginActivity" },
                        { "start fast click protect , return!!!" }
                    )
                    return
                }
                doLoginWithAction()
            }

            // Auto-submits when the typed code reaches OTP_LENGTH; if that length were 6, typing
            // the sixth digit would call readyLoginWithAction with no button press.
            override fun afterTextChanged(s: Editable?) {
                s?.toString()?.let {
                    if (it.length == LoginPresenter.OTP_LENGTH)
                        readyLoginWithAction()
                }
            }
        })

        // Switching mode swaps which input row is visible and changes the phone hint, and it also
        // sets selectedLoginMethod for the later captcha and login steps.
        llLogins.setOnLoginMethodSelectedListener(object : PrivetecSelectLoginMethodLinearLayout.OnLoginMethodSelectedListener {
            override fun onOtpLoginSelected() {
                ssrlSms.visibility = View.VISIBLE
                rlPwd.visibility = View.GONE
                selectedLoginMethod = LoginMethod.OTP
                sperlPhone.setTextHint(getString(R.string.combo_login_or_register_mobile_placeholder))
            }

            override fun onPasswordLoginSelected() {
                ssrlSms.visibility = View.GONE
                rlPwd.visibility = View.VISIBLE
                selectedLoginMethod = LoginMethod.PASSWORD
                sperlPhone.setTextHint(getString(R.string.combo_mobile_placeholder))
            }
        })

        rlPwd.setOnForgetPasswordListener(object : PrivetecPwdRelativeLayout.OnForgetPasswordListener {
            override fun onForgetPasswordClick() {
                context?.startWebContentActivity(forgetPasswordUrl)
            }
        })
        // The keyboard action in the password field starts the captcha step directly, which ends
        // in a password login through handleLogin.
        rlPwd.setOnEditorActionListener(object : PrivetecPwdRelativeLayout.OnEditorActionListener {
            override fun onEditorActionListener() {
                AndroidUtil.hideKeyBoard(activity)
                LogUtils.i(TAG, "rlPwd setOnEditorActionListener")
                createCaptcha()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // The TapTap entry row is shown and wired only when the presenter reports support for it.
        if (loginPresenter.supportTapLogin()) {
            rlOtherLogin.visibility = View.VISIBLE
            ivTaptap.setAction {
                doTapLogin()
            }
        } else {
            rlOtherLogin.visibility = View.GONE
        }
    }

    /**
     * An explicit "back_hide" argument decides visibility when arguments exist; without arguments,
     * a root fragment hides the icon. INVISIBLE keeps the icon's layout space, and the click
     * action is attached only when the icon is shown.
     */
    private fun handleBackIconVisibility() {
        arguments?.let { bundle ->
            if (bundle.getBoolean("back_hide", false)) {
                ivBack.visibility = View.INVISIBLE
            } else {
                showBackIcon()
            }
        } ?: run {
            if (isRootFragment()) {
                ivBack.visibility = View.INVISIBLE
            } else {
                showBackIcon()
            }
        }
    }

    private fun doTapLogin() {
        loginPresenter.doTaptapLogin()
    }

    private fun showBackIcon() {
        ivBack.visibility = View.VISIBLE
        ivBack.setAction {
            goBack()
        }
    }

    /**
     * Sends the code request for the current phone text, with the captcha id and a result that is
     * null when no captcha was shown.
     */
    private fun getSmsCode(captchaId: String, captchaResult: String?) {
        clickGetSmsStatus = true
        loginPresenter.doAction(sperlPhone.getTextContent(), captchaId, captchaResult)
    }

    /**
     * Validates before asking for a captcha: the agreement check comes first, then for password
     * mode a password that is non-blank and at least 8 characters. For example, "abcd1234" passes
     * and "abcd123" shows the invalid-password toast. The action string is logged before these
     * checks, so it appears even when the request is rejected.
     */
    private fun createCaptcha() {
        val action = when (selectedLoginMethod) {
            LoginMethod.OTP -> "create-login-otp"
            else -> "login-with-password" // For password login
        }

        LogUtils.i(TAG, "createCaptcha action = $action")

        if (isUnCheckProtocol()) {
            return
        }

        if (selectedLoginMethod == LoginMethod.PASSWORD) {
            if (rlPwd.getPassword().isNullOrBlank()) {
                showToast(getStringById(R.string.combo_password_required_toast))
                return
            }
            if (rlPwd.getPassword().length < 8) {
                showToast(getStringById(R.string.combo_password_invalid_toast))
                return
            }
        }

        createCaptchaPresenter.doCreateCaptcha(sperlPhone.getTextContent(), action)
    }

    /**
     * OTP mode logs in right away with the typed code, while password mode must first pass the
     * captcha, so it goes back through createCaptcha and reaches the presenter only in
     * handleLogin.
     */
    private fun doLoginWithAction() {
        AndroidUtil.hideKeyBoard(activity)

        when (selectedLoginMethod) {
            LoginMethod.OTP -> {
                loginPresenter.doLogin(
                    clickGetSmsStatus,
                    sperlPhone.getTextContent(),
                    ssrlSms.smsCode,
                    curAction
                )
            }
            LoginMethod.PASSWORD -> {
                createCaptcha()
            }
        }
    }

    /**
     * If quick login has already pre-logged in, it relaunches quick login and closes this flow;
     * otherwise it navigates to the token login screen. Nothing happens when the fragment has no
     * activity.
     */
    private fun goBack() {
        activity?.let {
            if (QuickLoginManager.isPreLoginSuccess) {
                QuickLoginManager.login(it, QuickLoginManager.isHideBackView)
                finishAndExit()
            } else {
                navigateTo("token_login_action")
            }
        }
    }

    /**
     * The cancel is reported to the listener before the screen closes.
     */
    private fun doClose() {
        AccountApi.getInstance().accountNotifyListener?.onLoginCancel()
        finishAndExit()
    }

    /**
     * Toggles the phone and SMS inputs together; the password field is not touched here.
     */
    private fun updateInputEditStatus(isEnable: Boolean = true) {
        sperlPhone.setEditEnabled(isEnable)
        ssrlSms.isEnableView(isEnable)
    }

    private fun openRealNameView() {
        navigateTo("realname_action")
    }

    private fun openDeviceGrant(deviceGrantTicket: String) {
        val bundle = Bundle().apply {
            putString("device_grant_ticket", deviceGrantTicket)
        }
        navigateTo("grant_device_action", bundle)
    }

    /**
     * Called after the SMS request succeeds: it starts the resend countdown, shows the keyboard
     * for code entry and stores the action for the later OTP login.
     */
    override fun onActionSuccess(action: String) {
        showToast(getString(R.string.combo_otp_sent_sms_toast))
        ssrlSms.startCountDown()
        AndroidUtil.showKeyBoard(activity)
        curAction = action
    }

    /**
     * Re-enables the phone field so the user can correct the number and try again.
     */
    override fun onActionFailure(error: String, msg: String) {
        showToast(msg)
        sperlPhone.enableViewState(true)
    }

    /**
     * The account is cached before any branch. An account whose status is DELETING closes the flow
     * and shows the delete dialog without setting auto-login. Any other account sets auto-login
     * and then goes to real-name verification or reports success and finishes.
     */
    override fun onLoginWithOtpSuccess(result: LoginSuccessResult) {
        AccountApi.getInstance().cacheCurAccount = result

        //是否软删除
        if (result.user.status == LoginPresenter.DELETING) {
            finishAndExit()
            AccountApi.getInstance().showDeleteDialog()
            return
        }
        updateAutoLoginValue(true)

        if (result.realNameRequired) {
            openRealNameView()
        } else {
            AccountApi.getInstance().cacheCurAccount?.run {
                AccountApi.getInstance().accountNotifyListener?.onLoginSuccess(this)
            }
            finishAndExit()
        }
    }

    override fun onLoginFailure(error: String, msg: String) {
        LogUtils.d({ TAG }, { "onLoginFailure error=$error msg=$msg" })
        showToast(msg)
    }

    /**
     * If either the provider or the config is null or empty, no captcha is shown and login goes on
     * with a null captcha result. Otherwise CaptchaManager loads the captcha, and its callback
     * continues the flow.
     */
    override fun onCreateCaptchaSuccess(result: CreateCaptchaResult) {
        LogUtils.d(TAG, "onCreateCaptchaSuccess result:$result")
        if (result.captchaProvider.isNullOrEmpty() || result.captchaConfig.isNullOrEmpty()) {
            handleLogin(result.captchaId, null)
        } else {
            activity?.let {
                CaptchaManager.loadCaptcha(
                    it,
                    result.captchaId, result.captchaProvider, result.captchaConfig,
                    object : CaptchaManager.CaptchaCallback {
                        // The processing dialog is dismissed when the captcha appears and when it
                        // closes, so it does not stay over the captcha or after a cancel.
                        override fun onCaptchaWebDialogShow() {
                            dismissProcessingDialog()
                        }

                        override fun onCaptchaWebDialogClose() {
                            dismissProcessingDialog()
                        }

                        override fun onCaptchaResult(captchaId: String, captchaResult: String) {
                            handleLogin(captchaId, captchaResult)
                        }
                    }
                )
            }
        }
    }

    /**
     * Shared end point for both captcha paths: OTP mode requests the SMS code, and password mode
     * logs in with the current phone and password plus the captcha data.
     */
    private fun handleLogin(captchaId: String, captchaResult: String?) {
        LogUtils.d(TAG, "handleLogin captchaId = $captchaId captchaResult = $captchaResult")

        when (selectedLoginMethod) {
            LoginMethod.OTP -> {
                LogUtils.d(TAG, "OTP login method selected.")
                getSmsCode(captchaId, captchaResult)
            }
            LoginMethod.PASSWORD -> {
                LogUtils.d(TAG, "Password login method selected.")
                loginPresenter.doLoginWithPassword(
                    sperlPhone.getTextContent(),
                    rlPwd.getPassword(),
                    false,
                    captchaId,
                    captchaResult
                )
            }
        }
    }

    override fun onCreateCaptchaFailure(error: String, msg: String) {
        LogUtils.d(TAG, "onCreateCaptchaFailure::error:$error,msg:$msg")
        showToast(msg)
    }

    /**
     * Disables the inputs and the enter button while a login runs; stopLoginLoading reverses all
     * three changes.
     */
    override fun showLoginLoading(delayTime: Long) {
        showProcessingDialog(delayTime)
        updateInputEditStatus(false)
        btnEnterGame.isEnabled = false
    }

    override fun stopLoginLoading() {
        updateInputEditStatus(true)
        btnEnterGame.isEnabled = true
        dismissProcessingDialog()
    }

    /**
     * A hidden agreement row counts as accepted. Otherwise an unchecked box shakes the row and
     * returns true, which stops createCaptcha.
     */
    override fun isUnCheckProtocol(): Boolean {
        if (rlProtocol.visibility == View.GONE) {
            return false
        }
        val check = ivProtocol.isCheck()
        if (!check) {
            shake()
        }
        return !check
    }

    override fun onTapTapLoginFinish() {
        finishAndExit()
    }

    /**
     * Follows the OTP success handling, with a device-grant step added: when a grant is required,
     * the grant screen opens with the ticket (null becomes an empty string) and auto-login is not
     * set on that path.
     */
    override fun onLoginWithPasswordSuccess(result: LoginSuccessResult) {
        AccountApi.getInstance().cacheCurAccount = result

        //是否软删除
        if (result.user.status == LoginPresenter.DELETING) {
            finishAndExit()
            AccountApi.getInstance().showDeleteDialog()
            return
        }
        if (result.deviceGrantRequired) {
            openDeviceGrant(result.deviceGrantTicket ?: "")
        } else {

            if (result.realNameRequired) {
                updateAutoLoginValue(true)
                openRealNameView()
            } else {
                updateAutoLoginValue(true)
                AccountApi.getInstance().cacheCurAccount?.run {
                    AccountApi.getInstance().accountNotifyListener?.onLoginSuccess(this)
                }
                finishAndExit()
            }
        }

    }

    override fun showProcessLoading() {
        showProcessingDialog(BasePresenter.LOADING_DELAY)
    }

    override fun stopProcessLoading() {
        dismissProcessingDialog()
    }

    /**
     * Plays the shake animation on the agreement row to point the user at the unchecked box.
     */
    private fun shake() {
        rlProtocol.startAnimation(AnimationUtils.loadAnimation(context, R.anim.privetec_account_shake))
    }

    /**
     * Stops the SMS layout's work and dismisses any captcha dialog that is still referenced when
     * the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        captchaWebDialog?.dismiss()
        ssrlSms.onDestroy()
    }

    /**
     * The fragment is registered with PrivetecAccountActivity only between onResume and onPause,
     * so touch forwarding reaches it only while it is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        if (activity is PrivetecAccountActivity) {
            (activity as PrivetecAccountActivity).registerFragment(this)
        }
    }

    override fun onPause() {
        super.onPause()
        if (activity is PrivetecAccountActivity) {
            (activity as PrivetecAccountActivity).unregisterFragment(this)
        }
    }

    /**
     * Each reported user interaction asks CaptchaManager to preload the captcha URL for the
     * current context.
     */
    override fun onUserInteraction() {
        context?.let { CaptchaManager.preloadCaptchaUrl(it) }
    }
}
