/*
 * Drives one-tap login through RichAuth when GlobalParameters enable NVS and give an app id. init
 * sets up the SDK and then pre-logs in, and login opens the SDK authorization page with a custom
 * overlay. The presenter reports back through the View callbacks below. Per-login state is kept in
 * this singleton: the hide-back flag, the activity reference, the token callback and the loading
 * dialog. closeQuickLoginPage tears that state down.
 */
package com.privetec.sdk.seayooaccount.manager

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.rich.oauth.callback.InitCallback
import com.rich.oauth.callback.TokenCallback
import com.rich.oauth.core.RichAuth
import com.rich.oauth.core.UIConfigBuild
import com.privetec.sdk.combo.manager.ErrorTrackingManager
import com.privetec.sdk.combo.model.error.cause.operation.LoginError
import com.privetec.sdk.combo.model.error.cause.operation.SetupError
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.loginCancel
import com.privetec.sdk.combo.view.LoadingDialog
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.SharePreferenceUtils
import com.privetec.sdk.core.utils.ToastUtils
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.entity.LoginSuccessResult
import com.privetec.sdk.seayooaccount.mvp.IQuickLoginMVP
import com.privetec.sdk.seayooaccount.presenter.LoginPresenter
import com.privetec.sdk.seayooaccount.presenter.QuickLoginPresenter
import com.privetec.sdk.seayooaccount.support.AccountApi
import com.privetec.sdk.seayooaccount.support.TencentCloudOauthLoginConfig
import com.privetec.sdk.seayooaccount.utils.isHideCloseButton
import com.privetec.sdk.seayooaccount.utils.setAutoLogin
import com.privetec.sdk.seayooaccount.view.PrivetecAccountActivity
import java.lang.ref.WeakReference

object QuickLoginManager : IQuickLoginMVP.View {
    const val TAG = "QuickLogin#"

    private var _isPreLoginSuccess = false

    /**
     * Weak reference, so the singleton does not keep the activity alive; showLoginLoading does
     * nothing once this is cleared or collected, or its activity has finished.
     */
    var quickLoginContext: WeakReference<Context>? = null

    /**
     * This is true only while the last pre-login succeeded and NVS is still enabled with an app
     * id. For example, if pre-login succeeds and the parameter is later switched off, this reads
     * false without the flag being reset.
     */
    val isPreLoginSuccess: Boolean
        get() = _isPreLoginSuccess && isNvsEnable && nvsAppId.isNotEmpty()

    internal fun setPreLoginSuccess(success: Boolean) {
        _isPreLoginSuccess = success
    }

    private var _isHideBackView: Boolean = false

    val isHideBackView: Boolean
        get() = _isHideBackView

    internal fun setHideBack(isHideBackView: Boolean) {
        _isHideBackView = isHideBackView
    }

    private var loadingDialog: LoadingDialog? = null

    /**
     * It is assigned only in init's enabled branch. closeQuickLoginPage and LoginTokenCallback
     * both use it, so init must have run with NVS enabled before a login page is opened or closed.
     */
    lateinit var presenter: QuickLoginPresenter

    var tokenCallback: TokenCallback? = null

    private val nvsAppId: String
        get() = GlobalParameters.getStringValue("privetec_account_nvs_app_id")

    internal val nvsProvider: String
        get() = GlobalParameters.getStringValue("privetec_account_nvs_provider")

    private val isNvsEnable: Boolean
        get() = GlobalParameters.getBooleanValue("privetec_account_nvs_enabled")

    /**
     * complete runs on each path: when NVS is off, when SDK init fails, or after pre-login reports
     * success or failure through PreLoginResultCallback.
     */
    fun init(activity: Activity, complete: () -> Unit) {
        checkNvsEnable({
            LogUtils.i(TAG, "init nvsAppId = $nvsAppId")

            presenter = QuickLoginPresenter(this@QuickLoginManager)
            RichAuth.getInstance().init(activity, nvsAppId, object : InitCallback {
                override fun onInitSuccess() {
                    LogUtils.i(TAG, "onInitSuccess")
                    preLogin(activity, complete)
                }

                override fun onInitFailure(errorMsg: String) {
                    LogUtils.e(TAG, "onInitFailure errorMsg = $errorMsg")
                    complete()
                    // An init failure is tracked as a setup error, while failures at login time go
                    // through trackingError as login errors.
                    val error = SetupError(channel = "privetec_account", errorMsg = errorMsg).convertInternalError()
                    ErrorTrackingManager.captureException(error)
                }
            })
        }, { complete() })
    }

    /**
     * It can be called again on its own to refresh the pre-login flag. When NVS is disabled,
     * complete still runs.
     */
    fun preLogin(activity: Activity, complete: (() -> Unit)? = null) {
        checkNvsEnable({
            RichAuth.getInstance().preLogin(activity, PreLoginResultCallback(complete))
        }, { complete?.invoke() })
    }

    /**
     * With NVS disabled nothing happens here, and no callback runs.
     */
    fun login(activity: Activity, hideBack: Boolean = false) {
        checkNvsEnable({
            setHideBack(hideBack)
            // showLoginLoading attaches its dialog to this activity.
            quickLoginContext = WeakReference(activity)
            tokenCallback = LoginTokenCallback(activity, hideBack)
            val config = TencentCloudOauthLoginConfig.getCustomUIConfigBuild(activity, getContentView(activity, hideBack))
            RichAuth.getInstance().login(activity, tokenCallback, config)
        })
    }

    /**
     * Both conditions are read fresh from GlobalParameters on every call, so a changed parameter
     * takes effect on the next call.
     */
    private fun checkNvsEnable(onEnabled: () -> Unit, onDisabled: (() -> Unit)? = null) {
        LogUtils.i(TAG, "isNvsEnable = $isNvsEnable nvsAppId = $nvsAppId")
        if (isNvsEnable && nvsAppId.isNotEmpty()) {
            onEnabled()
        } else {
            LogUtils.i(TAG, "Nvs is not supported")
            onDisabled?.invoke()
        }
    }

    internal fun trackingError(errorMsg: String) {
        val error = LoginError(channel = "privetec_account", errorMsg = errorMsg).convertInternalError()
        ErrorTrackingManager.captureException(error)
    }

    /**
     * Builds the overlay passed in the SDK UI config. The full-size RelativeLayout serves only as
     * the inflation parent, so the custom layout's layout params resolve with attachToRoot false.
     * The inflated layout is returned rather than that parent.
     */
    internal fun getContentView(activity: Activity, hideBack: Boolean): View {
        //包布局
        val parent = RelativeLayout(activity).apply {
            layoutParams =
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
        }
        //自定义布局
        val customView = LayoutInflater.from(activity)
            .inflate(R.layout.privetec_account_oauth_login_layout, parent, false) as RelativeLayout
        // Back closes the one-tap page and switches to the regular account activity; it is hidden
        // when hideBack is true.
        customView.findViewById<ImageView>(R.id.iv_back).also {
            it.visibility = if (hideBack) View.GONE else View.VISIBLE
            it.setOnClickListener {
                LogUtils.i(TAG, "RichAuth ivBack")
                closeQuickLoginPage()
                PrivetecAccountActivity.switch(activity)
            }
        }


        // Close ends the flow as a cancelled login on the bus. Its visibility follows
        // isHideCloseButton, independent of hideBack.
        customView.findViewById<View>(R.id.iv_close).also {
            it.visibility = if (isHideCloseButton()) View.GONE else View.VISIBLE
            it.setOnClickListener {
                LogUtils.i(TAG, "RichAuth iv_close")
                closeQuickLoginPage()
                Bus.loginCancel()
            }
        }

        // "Other account" opens the regular login with the back button always shown.
        customView.findViewById<View>(R.id.tv_other_account).also {
            it.setOnClickListener {
                LogUtils.i(TAG, "RichAuth tv_other_account")
                closeQuickLoginPage()
                PrivetecAccountActivity.login(activity, false)
            }
        }
        return customView
    }

    /**
     * The result is cached before branching, so both the delete dialog and the success listener
     * read it from AccountApi.
     */
    override fun onQuickLoginSuccess(result: LoginSuccessResult) {
        AccountApi.getInstance().cacheCurAccount = result
        when (result.user.status) {
            LoginPresenter.DELETING -> {
                closeQuickLoginPage()
                AccountApi.getInstance().showDeleteDialog()
            }
            else -> {
                // Auto-login is turned on for every account not being deleted, including one that
                // still needs real-name verification.
                SharePreferenceUtils.setAutoLogin(true)
                if (result.realNameRequired) {
                    closeQuickLoginPage()
                    // closeQuickLoginPage has already cleared quickLoginContext here, so the
                    // context comes from ApplicationContextProvider.
                    PrivetecAccountActivity.realName(ApplicationContextProvider.autoContext!!)
                } else {
                    // The success listener is called before the page closes; if no listener is
                    // set, no one is notified.
                    AccountApi.getInstance().run {
                        cacheCurAccount?.apply {
                            accountNotifyListener?.onLoginSuccess(this)
                        }
                    }
                    closeQuickLoginPage()
                }
            }
        }
    }

    /**
     * The SDK page is closed first, then the per-login references are dropped and the presenter's
     * work is cancelled. This needs presenter to be initialized.
     */
    internal fun closeQuickLoginPage() {
        RichAuth.getInstance().closeOauthPage()
        quickLoginContext = null
        tokenCallback = null
        presenter.cancel()
    }

    override fun onQuickLoginFailure(error: String, msg: String) {
        showToast(msg)
    }

    override fun showToast(msg: String) {
        ToastUtils.show(msg)
    }

    override fun showLoginLoading(delayTime: Long) {
        //显示
        quickLoginContext ?: return
        // get() returns null once the activity has been collected, and then no dialog is shown.
        quickLoginContext!!.get()?.apply {
            // A finished activity's window takes no dialog (the page that opened this login may
            // have closed itself).
            if ((this as? Activity)?.run { isFinishing || isDestroyed } == true) return
            // Created on the activity of this login; stopLoginLoading drops it, so a later login
            // from another activity gets its own.
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog(this)
                loadingDialog?.setCancelable(false)
            }
            // This check stops a second show when loading is requested repeatedly during one
            // request.
            if (loadingDialog?.isShowing == false) {
                loadingDialog?.show()
            }
        }
    }

    /**
     * With no dialog present, this only clears the field.
     */
    override fun stopLoginLoading() {
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
        loadingDialog = null
    }
}
