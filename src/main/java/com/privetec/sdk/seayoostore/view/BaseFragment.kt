/*
 * Gives each store screen a common lifecycle and common navigation. onCreateView picks the layout
 * from the subclass's type, and onViewCreated then calls initPresenter before initView, so code in
 * initView can already use its presenter. navigateTo maps an action name to a navigation-graph
 * action id and asks the NavHostFragment's controller to follow it with the given arguments.
 */
package com.privetec.sdk.seayoostore.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.privetec.sdk.seayoostore.R
import com.privetec.sdk.seayoostore.utils.PrivetecStoreLoadingDialogUtil

/**
 * A screen of the store's navigation graph: inflates its layout, then initPresenter, then
 * initView.
 */
abstract class BaseFragment : Fragment() {

    protected val TAG: String = javaClass.simpleName

    abstract fun initPresenter()

    abstract fun initView(view: View)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Any subclass not named in this when gets the alipay layout.
        val layoutId = when (this) {
            is CashierFragment -> R.layout.privetec_store_fragment_cashier
            is SandboxPaymentFragment -> R.layout.privetec_store_fragment_sandbox_payment
            is WeixinH5Fragment -> R.layout.privetec_store_fragment_weixin_h5
            else -> R.layout.privetec_store_fragment_alipay
        }
        return inflater.inflate(layoutId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initPresenter()
        initView(view)
    }

    /**
     * Follows the graph action of that name from this screen.
     */
    fun navigateTo(action: String, args: Bundle) {
        // An action name not listed here returns without navigating and without any error.
        val actionId = when (action) {
            "zfb_action" -> R.id.zfb_action
            "weixin_action" -> R.id.weixin_action
            "sandbox_payment_action" -> R.id.sandbox_payment_action
            else -> return
        }
        NavHostFragment.findNavController(this).navigate(actionId, args)
    }

    /**
     * True only while the fragment is added, not detached or being removed, and its activity
     * exists and isn't finishing. A null activity makes the comparison with false fail, so a
     * fragment with no activity counts as inactive.
     */
    fun isActive(fragment: Fragment): Boolean {
        return fragment.isAdded && !fragment.isDetached && !fragment.isRemoving &&
                fragment.activity?.isFinishing == false
    }

    fun dismissProcessingDialog() {
        PrivetecStoreLoadingDialogUtil.dismiss()
    }

    /**
     * Closes the store; the result has already been posted on the Bus.
     */
    fun finishAndExit() {
        dismissProcessingDialog()
        activity?.finish()
    }
}
