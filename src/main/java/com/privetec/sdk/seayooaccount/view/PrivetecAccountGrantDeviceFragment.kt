/*
 * Completes a password login on a device not yet granted. A ticket from the fragment arguments
 * identifies the pending grant, the SMS widget asks the presenter to send a one-time code, and
 * submitting sends the ticket together with the typed code. On success the login result is cached
 * and auto-login is turned on. The page then either moves to the real-name page or reports success
 * to the game, as a login or as a link depending on how the activity was started, and closes the
 * activity. The presenter brackets requests with showLoginLoading and stopLoginLoading, which
 * disable and re-enable the submit button.
 */
package com.privetec.sdk.seayooaccount.view

import android.text.Editable
import android.widget.Button
import android.widget.ImageView
import android.view.View
import com.privetec.sdk.core.utils.UIUtils
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.entity.CreateDeviceGrantOtpSuccessResult
import com.privetec.sdk.seayooaccount.entity.LoginSuccessResult
import com.privetec.sdk.seayooaccount.mvp.IGrantDeviceMVP
import com.privetec.sdk.seayooaccount.presenter.GrantDevicePresenter
import com.privetec.sdk.seayooaccount.presenter.LoginPresenter
import com.privetec.sdk.seayooaccount.support.AccountApi
import com.privetec.sdk.seayooaccount.support.setAction
import com.privetec.sdk.seayooaccount.utils.AndroidUtil
import com.privetec.sdk.seayooaccount.utils.isHideCloseButton
import com.privetec.sdk.seayooaccount.widget.FragmentViewPropertyDelegate
import com.privetec.sdk.seayooaccount.widget.PrivetecSmsRelativeLayout

/**
 * A password login on a device the account does not trust yet: a code sent to the account's phone
 * trusts this device, and the login then ends as any other.
 */
internal class PrivetecAccountGrantDeviceFragment : BaseFragment(), IGrantDeviceMVP.View {
    /**
     * The delegate finds views by property name, so the layout must hold ids iv_close, ssrl_sms
     * and btn_submit.
     */
    private val ivClose: ImageView by FragmentViewPropertyDelegate()
    private val ssrlSms: PrivetecSmsRelativeLayout by FragmentViewPropertyDelegate()
    private val btnSubmit: Button by FragmentViewPropertyDelegate()
    private lateinit var presenter: GrantDevicePresenter

    /**
     * A missing argument gives an empty ticket, which is still passed to the presenter.
     */
    private val ticket: String
        get() = arguments?.getString("device_grant_ticket") ?: ""

    override fun initPresenter() {
        presenter = GrantDevicePresenter(this)
    }

    override fun initView() {
        ivClose.visibility = if (isHideCloseButton()) View.GONE else View.VISIBLE
        // Closing here cancels the whole login, not just this page: the game is told onLoginCancel
        // and the activity finishes.
        ivClose.setAction {
            AccountApi.instance.accountNotifyListener?.onLoginCancel()
            finishAndExit()
        }
        ssrlSms.enableGetSmsCodeState(true)
        ssrlSms.setStartCountDownListener(object : PrivetecSmsRelativeLayout.StartCountDownListener {
            override fun onStartListener() {
                // Returns early when UIUtils.isQuickDoubleClick reports a rapid repeat, so one tap
                // asks for one code.
                if (UIUtils.isQuickDoubleClick()) return
                presenter.doCreateDeviceGrantOtp(ticket)
            }

            override fun onFinishListener() = Unit
        })
        ssrlSms.setOnEditorActionListener(object : PrivetecSmsRelativeLayout.OnEditorActionListener {
            override fun onEditorActionListener() {
                AndroidUtil.hideKeyBoard(activity)
                submit()
            }

            override fun afterTextChanged(s: Editable?) {
                // Typing the last digit submits on its own once the length equals
                // LoginPresenter.OTP_LENGTH. The keyboard action and the button also submit.
                if (s?.length == LoginPresenter.OTP_LENGTH) submit()
            }
        })
        btnSubmit.setOnClickListener {
            if (UIUtils.isQuickDoubleClick()) return@setOnClickListener
            submit()
        }
    }

    private fun submit() {
        presenter.doGrantDevice(ticket, ssrlSms.smsCode)
    }

    override fun onCreateDeviceGrantOtpSuccess(result: CreateDeviceGrantOtpSuccessResult?) {
        showToast(getString(R.string.combo_otp_sent_sms_toast))
        // The countdown starts only once the server confirms the code was sent; on failure only
        // the message is shown.
        ssrlSms.startCountDown()
        AndroidUtil.showKeyBoard(activity)
    }

    override fun onCreateDeviceGrantOtpFailure(error: String, msg: String) {
        showToast(msg)
    }

    override fun onGrantDeviceSuccess(result: LoginSuccessResult) {
        val api = AccountApi.instance
        api.cacheCurAccount = result
        updateAutoLoginValue(true)
        // isLink is read from the hosting activity, and any other host counts as a plain login.
        val isLink = (activity as? PrivetecAccountActivity)?.isLink == true
        // The real-name step comes first: the result is cached and auto-login is set, but the game
        // is not told of success here.
        if (result.realNameRequired) {
            navigateTo(if (isLink) "link_realname_action" else "realname_action")
            return
        }
        if (isLink) {
            // With no stored link result, nothing is sent to the game, yet the activity still
            // finishes.
            api.linkSuccessResult?.also {
                it.loginSuccessResult = result
                api.accountNotifyListener?.onLinkAccountSuccess(it)
            }
        } else {
            api.accountNotifyListener?.onLoginSuccess(result)
        }
        finishAndExit()
    }

    override fun onGrantDeviceFailure(error: String, msg: String) {
        showToast(msg)
    }

    override fun showLoginLoading(delayTime: Long) {
        showProcessingDialog(delayTime)
        // Disabling the button keeps a tap from starting a second request while one runs.
        // stopLoginLoading must follow to enable it again.
        btnSubmit.isEnabled = false
    }

    override fun stopLoginLoading() {
        btnSubmit.isEnabled = true
        dismissProcessingDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The fragment's view is gone by now; the delegate still returns the widget it found
        // earlier, so this call does not throw.
        ssrlSms.onDestroy()
    }
}
