/*
 * Collects a name and an identity number to finish real-name verification while linking an
 * account, hands them to RealNamePresenter and reacts to its callbacks. presenter is lateinit, so
 * initPresenter has to run before any submit. While a request runs, the inputs and the button are
 * locked. Success enables auto-login, reports the link and closes the screen, while failure only
 * shows a toast.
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

/**
 * 关联账号实名认证界面
 * */
internal class PrivetecAccountLinkRealNameFragment : BaseFragment(), IRealNameMVP.View {

    private lateinit var presenter: RealNamePresenter
    private val ivClose: ImageView by FragmentViewPropertyDelegate()
    private val ivBack: ImageView by FragmentViewPropertyDelegate()
    private val tvTip: TextView by FragmentViewPropertyDelegate()
    private val etName: PrivetecEditRelativeLayout by FragmentViewPropertyDelegate()
    private val etNumber: PrivetecEditRelativeLayout by FragmentViewPropertyDelegate()
    private val btnSubmit: Button by FragmentViewPropertyDelegate()

    override fun initPresenter() {
        presenter = RealNamePresenter(this)
    }

    override fun initView() {
        // The close button is hidden when isHideCloseButton is true, but back always stays
        // available.
        ivClose.visibility = if (isHideCloseButton()) View.GONE else View.VISIBLE
        ivClose.setAction { doClose() }
        ivBack.setAction { doBack() }
        // The tip text is formatted with its protocol links only while the fragment is attached to
        // a context.
        context?.also { HtmlUrlHelper.formatRealNameProtocolUrl(it, tvTip) }
        btnSubmit.setOnClickListener {
            // Quick repeated taps are dropped, so the same data is not submitted twice.
            if (UIUtils.isQuickDoubleClick()) return@setOnClickListener
            doSubmitInfo()
        }
        // Pressing the editor action on the name field only hides the keyboard; it does not
        // submit.
        etName.setOnEditorActionListener(object : PrivetecEditRelativeLayout.OnEditorActionListener {
            override fun onEditorActionListener() {
                AndroidUtil.hideKeyBoard(activity)
                etName.clearFocus()
            }
        })
        etNumber.setOnEditorActionListener(object : PrivetecEditRelativeLayout.OnEditorActionListener {
            override fun onEditorActionListener() {
                AndroidUtil.hideKeyBoard(activity)
                etNumber.clearFocus()
                // This submits directly, like the button does, but it skips the double-tap check.
                doSubmitInfo()
            }

            override fun afterTextChanged(text: Editable?) {
                // The keyboard closes as soon as the text reaches IDENTITY_CARD_LENGTH characters;
                // reaching that length does not submit.
                if (!text.isNullOrEmpty() && text.length == RealNamePresenter.IDENTITY_CARD_LENGTH) {
                    AndroidUtil.hideKeyBoard(activity)
                }
            }
        })
    }

    /**
     * 登录框右上角的关闭按钮
     * 防沉迷——回调取消登录。
     */
    private fun doClose() {
        // Auto-login is turned off before the cancel is reported and the screen closes.
        updateAutoLoginValue(false)
        AccountApi.getInstance().accountNotifyListener?.onLoginCancel()
        finishAndExit()
    }

    /**
     * 登录框左上角的返回按钮
     * 防沉迷——返回关联账号选择页面
     */
    private fun doBack() {
        updateAutoLoginValue(false)
        navigateTo("link_action")
    }

    private fun doSubmitInfo() {
        presenter.doSubmit(etName.getTextContent(), etNumber.getTextContent())
    }

    override fun onRealNameSuccess(result: AccountInfo) {
        updateAutoLoginValue(true)
        // 回调游客关联成功后的事件
        AccountApi.getInstance().linkSuccessResult?.also { linkResult ->
            linkResult.loginSuccessResult = AccountApi.getInstance().cacheCurAccount
            // This callback fires only if a linkSuccessResult was stored earlier. Its
            // loginSuccessResult comes from cacheCurAccount, not from result.
            AccountApi.getInstance().accountNotifyListener?.onLinkAccountSuccess(linkResult)
        }
        finishAndExit()
    }

    override fun onRealNameFailure(error: String, msg: String) {
        // Only msg is shown to the user; the error code is not used.
        showToast(msg)
    }

    override fun showLoginLoading(delayTime: Long) {
        showProcessingDialog(delayTime)
        // The inputs and the button stay disabled until stopLoginLoading enables them again, which
        // blocks edits and a second submit while the request runs.
        updateInputEditStatus(false)
        btnSubmit.isEnabled = false
    }

    override fun stopLoginLoading() {
        updateInputEditStatus(true)
        btnSubmit.isEnabled = true
        dismissProcessingDialog()
    }

    private fun updateInputEditStatus(enable: Boolean = true) {
        etName.setEditEnabled(enable)
        etNumber.setEditEnabled(enable)
    }
}
