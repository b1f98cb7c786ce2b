/*
 * Base for the account pages. It inflates a layout whose name is derived from the class name, then
 * calls initPresenter before initView. It also offers helpers for navigation, closing the
 * activity, the loading dialog, toasts and the auto-login flag. Layout ids and action ids are
 * resolved by reflection on R, so a name with no matching field throws at runtime.
 */
package com.privetec.sdk.seayooaccount.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.privetec.sdk.core.utils.SharePreferenceUtils
import com.privetec.sdk.core.utils.ToastUtils
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.mvp.IBaseView
import com.privetec.sdk.seayooaccount.utils.PrivetecAccountLoadingDialogUtil
import com.privetec.sdk.seayooaccount.utils.setAutoLogin

/**
 * A page of the account activity. Its layout is the one named after the class in snake case
 * (PrivetecAccountLoginFragment shows privetec_account_login_fragment); initPresenter and then
 * initView run once the view exists.
 */
internal abstract class BaseFragment : Fragment(), IBaseView {

    protected val TAG: String = javaClass.simpleName

    abstract fun initPresenter()

    abstract fun initView()

    protected open val layoutName: String
        get() = javaClass.simpleName.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // getField throws NoSuchFieldException when no layout has the derived name.
        val layoutId = R.layout::class.java.getField(layoutName).getInt(null)
        return inflater.inflate(layoutId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order matters: initView wires listeners that call the presenter, so the presenter
        // must exist first.
        initPresenter()
        initView()
    }

    /**
     * Follows the navigation action with that id name, e.g. "realname_action".
     */
    fun navigateTo(action: String, bundle: Bundle? = null) {
        val actionId = R.id::class.java.getField(action).getInt(null)
        NavHostFragment.findNavController(this).navigate(actionId, bundle)
    }

    fun finishAndExit() {
        activity?.run {
            finish()
            // Passing zero for both animations closes the activity without a transition.
            overridePendingTransition(0, 0)
        }
    }

    /**
     * True when nothing sits below this page in the back stack, as for the start destination.
     */
    fun isRootFragment(): Boolean = NavHostFragment.findNavController(this).previousBackStackEntry == null

    fun showProcessingDialog(delayTime: Long = 0) {
        PrivetecAccountLoadingDialogUtil.show(delayTime)
    }

    fun dismissProcessingDialog() {
        PrivetecAccountLoadingDialogUtil.dismiss()
    }

    override fun showToast(msg: String) {
        ToastUtils.show(msg)
    }

    /**
     * Without JvmName, this extension would compile to a JVM method taking one String, clashing
     * with showToast(msg: String).
     */
    @JvmName("showToastText")
    fun String.showToast() {
        showToast(this)
    }

    fun updateAutoLoginValue(value: Boolean) {
        SharePreferenceUtils.setAutoLogin(value)
    }
}
