/*
 * Runs the token-login screen of the account SDK, either silently or with a visible account
 * picker. When auto-login is on, initView hides the root layout and sends the cached last
 * account's userId and token to TokenLoginPresenter. Otherwise the user picks a saved account from
 * a popup list, which is loaded on an IO coroutine, and taps enter. The presenter reports back
 * through onLoginSuccess and onLoginFailure. An invalid-token failure deletes that account from
 * HistoryAccountDB, reloads the list and, on the main thread, either selects the first remaining
 * account or moves to another login route.
 */
package com.privetec.sdk.seayooaccount.view

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.SharePreferenceUtils
import com.privetec.sdk.core.utils.UIUtils
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.entity.HistoryAccount
import com.privetec.sdk.seayooaccount.entity.LoginSuccessResult
import com.privetec.sdk.seayooaccount.manager.QuickLoginManager
import com.privetec.sdk.seayooaccount.mvp.ITokenLoginMVP
import com.privetec.sdk.seayooaccount.presenter.LoginPresenter
import com.privetec.sdk.seayooaccount.presenter.TokenLoginPresenter
import com.privetec.sdk.seayooaccount.support.AccountApi
import com.privetec.sdk.seayooaccount.support.ClientError
import com.privetec.sdk.seayooaccount.support.ServerError
import com.privetec.sdk.seayooaccount.support.setAction
import com.privetec.sdk.seayooaccount.utils.HistoryAccountDB
import com.privetec.sdk.seayooaccount.utils.getAutoLogin
import com.privetec.sdk.seayooaccount.utils.isHideCloseButton
import com.privetec.sdk.seayooaccount.utils.isHideLogo
import com.privetec.sdk.seayooaccount.widget.FragmentViewPropertyDelegate
import com.privetec.sdk.seayooaccount.widget.HistoryAccountAdapter
import com.privetec.sdk.seayooaccount.widget.PrivetecCheckImageView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Privetec Account SDK 的使用令牌登录页
 */
internal class PrivetecAccountTokenLoginFragment : BaseFragment(), ITokenLoginMVP.View {
    private val ivLogo: ImageView by FragmentViewPropertyDelegate()
    private val tvLogo: TextView by FragmentViewPropertyDelegate()
    private val lvRoot: RelativeLayout by FragmentViewPropertyDelegate()
    private val ivClose: ImageView by FragmentViewPropertyDelegate()
    private val tvPhone: TextView by FragmentViewPropertyDelegate()
    private val scivSelectAccount: PrivetecCheckImageView by FragmentViewPropertyDelegate()
    private val btnEnterGame: Button by FragmentViewPropertyDelegate()
    private val tvOtherAccount: TextView by FragmentViewPropertyDelegate()
    private val rlPhone: RelativeLayout by FragmentViewPropertyDelegate()
    /**
     * initPresenter must assign this before initView runs, because initView calls doTokenLogin and
     * getHistoryAccounts on it; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var loginPresenter: TokenLoginPresenter
    /**
     * Stays null until the IO coroutine in initView finishes, so a tap on the selector before then
     * shows no popup. It is written from IO threads and read on the main thread.
     */
    private var historyAccountInfoList: MutableList<HistoryAccount>? = null
    private var selectPopupWindow: PopupWindow? = null
    /**
     * False means the silent auto-login path was taken; onLoginFailure checks it to reveal the
     * hidden root layout.
     */
    private var showUI = false
    /**
     * Can be null when no account is cached; then tvPhone shows no number and doNext sends
     * nothing.
     */
    private var choiceHistoryAccount = AccountApi.getInstance().cacheLastLoggedInAccount // 记录用户选择的历史账号

    override fun initPresenter() {
        loginPresenter = TokenLoginPresenter(this)
    }

    override fun initView() {
        // 本地登录态判断是否显示UI
        if (SharePreferenceUtils.getAutoLogin()) {
            showUI = false
            lvRoot.visibility = View.GONE
            // 尝试使用本地登录态登录
            choiceHistoryAccount?.run {
                // The third argument is true here and false in doNext, which separates this silent
                // attempt from a user tap.
                loginPresenter.doTokenLogin(this.userId, this.token, true)
            }
        } else {
            showUI = true
            lvRoot.visibility = View.VISIBLE
            LogUtils.d({ TAG }) { "初始化显示UI" }
        }
        // logo
        if (isHideLogo()) {
            ivLogo.visibility = View.GONE
            tvLogo.visibility = View.VISIBLE
        } else {
            ivLogo.visibility = View.VISIBLE
            tvLogo.visibility = View.GONE
        }
        // 关闭按钮
        ivClose.visibility = if (isHideCloseButton()) {
            View.GONE
        } else {
            View.VISIBLE
        }
        // Notifies the listener of a cancel before finishing, through doClose.
        ivClose.setAction {
            doClose()
        }
        // 展开/收起历史账号列表
        scivSelectAccount.setOnClickListener(object :
            PrivetecCheckImageView.ClickListener {
            override fun onClickListener(check: Boolean) {
                if (check) {
                    showHistoryAccount()
                } else {
                    hideHistoryAccount()
                }
            }
        })
        // 进入游戏
        btnEnterGame.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Ignores a second tap in quick succession so that one press does not start two
                // logins.
                if (UIUtils.isQuickDoubleClick()) {
                    return
                }

                doNext()
            }
        })
        // 其他账号
        tvOtherAccount.setAction {
            openOtherLoginView()
        }
        // 历史账号默认显示
        tvPhone.text = choiceHistoryAccount?.mobile
        rlPhone.setAction {
            // Toggles the check image, whose ClickListener then shows or hides the popup, so a tap
            // on the row acts like a tap on the arrow.
            scivSelectAccount.onClick()
        }
        // This scope is not tied to the fragment's lifecycle, so the assignment can land after the
        // view is gone.
        CoroutineScope(Dispatchers.IO).launch {
            historyAccountInfoList = loginPresenter.getHistoryAccounts()
        }
    }

    private fun showPop() {
        // Returns without a popup while the history list has not loaded yet.
        val list = historyAccountInfoList ?: return
        val popView = LayoutInflater.from(activity).inflate(R.layout.privetec_account_history_account_options, null)
        val listView = popView.findViewById<ListView>(R.id.privetec_account_lv_history_accounts)
        val footerView = layoutInflater.inflate(R.layout.privetec_account_history_accounts_footer, null)
        // Unchecks the selector first, which dismisses the popup through hideHistoryAccount, and
        // then leaves for another login route.
        footerView.setOnClickListener {
            scivSelectAccount.onClick()
            openOtherLoginView()
        }
        listView.addFooterView(footerView)

        val historyAccountAdapter = HistoryAccountAdapter(this, list)
        listView.adapter = historyAccountAdapter

        // 创建PopupWindow对象
        val popup = PopupWindow(popView)
        selectPopupWindow = popup

        // 设置PopupWindow的属性
        popup.isOutsideTouchable = false
        // Matches the popup to the root's inner width; for example, a width of 360 with padding 20
        // on each side gives 360 - 40 = 320.
        popup.width = (resources.getDimension(R.dimen.privetec_account_fragment_root_view_width) -
                2 * resources.getDimension(R.dimen.privetec_account_fragment_root_view_padding_lr)).toInt()
        popup.height = resources.getDimension(R.dimen.privetec_account_popup_window_height).toInt()
        popup.setBackgroundDrawable(ColorDrawable(Color.parseColor("#F3F6F8")))
        // Anchors the popup just below the phone row, shifted 10 pixels down.
        popup.showAsDropDown(rlPhone, 0, 10)
        listView.setOnItemClickListener { _, _, position, _ ->
            if (position in list.indices) {
                choiceHistoryAccount = list[position]
                tvPhone.text = choiceHistoryAccount?.mobile
                // Toggling the check image closes the popup through its listener after the choice
                // is made.
                scivSelectAccount.onClick()
                historyAccountAdapter.notifyDataSetChanged()
            } else {
                LogUtils.d({ TAG }) { "历史账号列表为空，无法选择" }
            }
        }
    }

    internal fun hideHistoryAccount() {
        selectPopupWindow?.dismiss()
    }

    private fun showHistoryAccount() {
        showPop()
    }

    private fun doClose() {
        AccountApi.getInstance().accountNotifyListener?.onLoginCancel()
        finishAndExit()
    }

    private fun doNext() {
        choiceHistoryAccount?.run {
            loginPresenter.doTokenLogin(this.userId, this.token, false)
        }
    }

    /**
     * Evaluates to null when the fragment has no activity. After a successful pre-login it starts
     * quick login and finishes this screen; otherwise it navigates with back_hide set.
     */
    internal fun openOtherLoginView(hideBack: Boolean = false) = activity?.let {
        if (QuickLoginManager.isPreLoginSuccess) {
            QuickLoginManager.login(it, hideBack)
            // 选择其他账号，需要直接关闭
            finishAndExit()
        } else {
            navigateTo("other_account_action", Bundle().apply { putBoolean("back_hide", hideBack) })
        }
    }

    /**
     * Does nothing while the list is null. An empty list closes the popup and forces another login
     * route with back hidden; otherwise the first entry becomes the selection.
     */
    fun refreshHistoryAccountView() {
        historyAccountInfoList?.let {
            if (it.size == 0) {
                hideHistoryAccount()
                openOtherLoginView(hideBack = true)
            } else {
                tvPhone.text = it[0].mobile
                choiceHistoryAccount = it[0]
            }
        }
    }

    override fun onLoginSuccess(result: LoginSuccessResult) {
        // Caches the result before the status check, so the current account is set even on the
        // deleting path.
        AccountApi.getInstance().cacheCurAccount = result
        // Finishes before showing the delete dialog, and the success listener is not called on
        // this path.
        if (result.user.status == LoginPresenter.DELETING) {
            // 账号注销中
            finishAndExit()
            // 调用弹窗
            AccountApi.getInstance().showDeleteDialog()
        } else {
            // Turns auto-login on, so the next launch takes the silent token path in initView.
            updateAutoLoginValue(true)
            if (result.realNameRequired) {
                // Goes to real-name verification without calling onLoginSuccess on the listener
                // here.
                openRealNameView()
            } else {
                AccountApi.getInstance().cacheCurAccount?.also {
                    AccountApi.getInstance().accountNotifyListener?.onLoginSuccess(it)
                }
                finishAndExit()
            }
        }
    }

    override fun onLoginFailure(error: String, msg: String) {
        if (!showUI) {
            // 使用本地登录态失败，显示登录UI
            lvRoot.visibility = View.VISIBLE
        }
        // Shows the message on every failure; only invalid-token errors go on to remove the stored
        // account.
        showToast(msg)
        // 删除不合法行
        if (error == ServerError.INVALID_TOKEN.error ||
            error == ClientError.INVALID_TOKEN.error) {
            CoroutineScope(Dispatchers.IO).launch {
                // Reads the selection on the IO thread, so an account picked in the meantime is
                // the one deleted.
                val currentAccount = choiceHistoryAccount
                if (currentAccount == null) {
                    return@launch
                }
                HistoryAccountDB().deleteInfoByUserId(currentAccount.userId)
                historyAccountInfoList = HistoryAccountDB().loadAll()
                // Goes back to the main thread before touching views; refreshHistoryAccountView
                // reads the list just reloaded.
                MainScope().launch {
                    refreshHistoryAccountView()
                }
            }
        }
    }

    override fun showProcessLoading() {
        showProcessingDialog()
    }

    override fun stopProcessLoading() {
        dismissProcessingDialog()
    }

    override fun showLoginLoading(delayTime: Long) {
        // The enter button stays disabled until stopLoginLoading, which blocks repeated login
        // requests during the delay.
        showProcessingDialog(delayTime)
        btnEnterGame.isEnabled = false
    }

    override fun stopLoginLoading() {
        btnEnterGame.isEnabled = true
        // Also closes the processing dialog opened by showLoginLoading.
        stopProcessLoading()
    }

    private fun openRealNameView() {
        navigateTo("realname_action")
    }
}
