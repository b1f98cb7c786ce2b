/*
 * Real-name verification screen that collects a name and an identity number, passes them to
 * RealNamePresenter and reacts to the presenter's callbacks. The presenter is lateinit, so
 * initPresenter has to run before any path that reaches doSubmitInfo. While the presenter reports
 * loading, a processing dialog shows and both inputs and the submit button are disabled.
 * stopLoginLoading undoes this. On success the cached current account is reported to the account
 * listener and the flow closes. A failure only shows the message as a toast.
 */
package com.privetec.sdk.seayooaccount.view

import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.privetec.sdk.core.utils.UIUtils
import com.privetec.sdk.seayooaccount.entity.AccountInfo
import com.privetec.sdk.seayooaccount.mvp.IRealNameMVP
import com.privetec.sdk.seayooaccount.presenter.RealNamePresenter
import com.privetec.sdk.seayooaccount.support.AccountApi
import com.privetec.sdk.seayooaccount.support.setAction
import com.privetec.sdk.seayooaccount.utils.AndroidUtil
import com.privetec.sdk.seayooaccount.utils.HtmlUrlHelper
import com.privetec.sdk.seayooaccount.utils.isHideCloseButton
import com.privetec.sdk.seayooaccount.widget.FragmentViewPropertyDelegate
import com.privetec.sdk.seayooaccount.widget.PrivetecEditRelativeLayout

internal class PrivetecAccountRealNameFragment : BaseFragment(), IRealNameMVP.View {
    private val ivClose: ImageView by FragmentViewPropertyDelegate()
    private val ivBack: ImageView by FragmentViewPropertyDelegate()
    private val tvTip: TextView by FragmentViewPropertyDelegate()
    private val etName: PrivetecEditRelativeLayout by FragmentViewPropertyDelegate()
    private val etNumber: PrivetecEditRelativeLayout by FragmentViewPropertyDelegate()
    private val btnSubmit: Button by FragmentViewPropertyDelegate()
    private lateinit var presenter: RealNamePresenter


    override fun initPresenter() {
        presenter = RealNamePresenter(this)
    }


    override fun initView() {
        // Close and back are mutually exclusive: when isHideCloseButton() is true only back shows,
        // otherwise only close shows.
        ivClose.visibility = if (isHideCloseButton()) View.GONE else View.VISIBLE
        ivClose.setAction { doClose() }
        ivBack.visibility = if (isHideCloseButton()) View.VISIBLE else View.GONE
        ivBack.setAction { doBack() }
        // The context is null when the fragment is not attached, and the tip is then left
        // unformatted.
        this@PrivetecAccountRealNameFragment.context?.let { HtmlUrlHelper.formatRealNameProtocolUrl(it, tvTip) }
        btnSubmit.setOnClickListener {
            // Rapid repeated taps are dropped, so the presenter does not get duplicate submits.
            if (UIUtils.isQuickDoubleClick()) return@setOnClickListener
            doSubmitInfo()
        }
        etName.setOnEditorActionListener(object : PrivetecEditRelativeLayout.OnEditorActionListener {
            override fun onEditorActionListener() {
                AndroidUtil.hideKeyBoard(activity)
                etName.clearFocus()
            }

        })
        // Unlike the name field, the editor action here also submits, so the number field works as
        // the last input of the form.
        etNumber.setOnEditorActionListener(object : PrivetecEditRelativeLayout.OnEditorActionListener {
            override fun onEditorActionListener() {
                AndroidUtil.hideKeyBoard(activity)
                etNumber.clearFocus()
                doSubmitInfo()
            }

            override fun afterTextChanged(text: Editable?) {
                // The keyboard hides once the text reaches exactly IDENTITY_CARD_LENGTH
                // characters. Null text yields a null length, which never matches.
                if (text?.toString()?.length == RealNamePresenter.IDENTITY_CARD_LENGTH) {
                    AndroidUtil.hideKeyBoard(activity)
                }
            }

        })
    }

    /**
     * Clears the auto-login flag, tells the listener that login was cancelled, then leaves the
     * whole flow.
     */
    private fun doClose() {
        updateAutoLoginValue(value = false)
        AccountApi.getInstance().accountNotifyListener?.onLoginCancel()
        finishAndExit()
    }

    /**
     * Also clears the auto-login flag, but returns to the token-login page instead of exiting.
     */
    private fun doBack() {
        updateAutoLoginValue(value = false)
        navigateTo("token_login_action")
    }

    private fun doSubmitInfo() {
        presenter.doSubmit(etName.getTextContent(), etNumber.getTextContent())
    }

    /**
     * The result is not read: the listener gets cacheCurAccount instead. If that is null, no
     * success callback fires, but the screen still exits.
     */
    override fun onRealNameSuccess(result: AccountInfo) {
        val curAccount = AccountApi.getInstance().cacheCurAccount
        if (curAccount != null) {
            AccountApi.getInstance().accountNotifyListener?.onLoginSuccess(curAccount)
        }
        finishAndExit()
    }

    override fun onRealNameFailure(error: String, msg: String) {
        msg.showToast()
    }

    override fun showLoginLoading(delayTime: Long) {
        showProcessingDialog(delayTime)
        updateInputEditStatus(false)
        btnSubmit.isEnabled = false
    }

    override fun stopLoginLoading() {
        updateInputEditStatus(true)
        btnSubmit.isEnabled = true
        dismissProcessingDialog()
    }

    private fun updateInputEditStatus(enabled: Boolean = true) {
        etName.setEditEnabled(enabled)
        etNumber.setEditEnabled(enabled)
    }
}
