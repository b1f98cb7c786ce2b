/*
 * Starts an Alipay payment from the fragment's arguments as soon as the view is set up, then turns
 * the presenter's result callbacks into bus events. Each of the four outcomes posts exactly one
 * event and then calls finishAndExit. Failure and unknown results both wrap the code and message
 * in a StoreError built with the order from the activity-scoped StoreViewModel. An unknown result
 * is reported as pending rather than failed.
 */
package com.privetec.sdk.seayoostore.view

import android.view.View
import androidx.fragment.app.activityViewModels
import com.privetec.sdk.combo.model.PurchaseSuccessMessage
import com.privetec.sdk.combo.model.error.cause.operation.StoreError
import com.privetec.sdk.combo.utils.purchaseCancel
import com.privetec.sdk.combo.utils.purchaseFail
import com.privetec.sdk.combo.utils.purchasePending
import com.privetec.sdk.combo.utils.purchaseSuccess
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.seayoostore.mvp.IAliPayAppMVP
import com.privetec.sdk.seayoostore.presenter.AliPayAppPresenter

class AlipayFragment : BaseFragment(), IAliPayAppMVP.View {

    private val model: StoreViewModel by activityViewModels()

    private lateinit var presenter: AliPayAppPresenter

    override fun initPresenter() {
        presenter = AliPayAppPresenter(this)
    }

    override fun initView(view: View) {
        // Each value defaults to empty, so a missing key still yields an empty string rather than
        // null.
        var orderInfo = ""
        var orderId = ""
        var zfbVersion = ""
        // Missing arguments are logged; payment still starts with the values read so far
        try {
            orderInfo = requireArguments().getString("orderInfo", "")
            orderId = requireArguments().getString("orderId", "")
            zfbVersion = requireArguments().getString("zfb_version", "")
        } catch (ex: IllegalStateException) {
            LogUtils.e({ TAG }, { ex.message.toString() })
        }

        // When the fragment is detached, no payment starts and no bus event is posted. The
        // purchase then gets no result from this fragment.
        activity?.let {
            presenter.aliPay(
                activity = it,
                orderId = orderId,
                orderInfo = orderInfo,
                zfbVersion = zfbVersion,
            )
        } ?: LogUtils.d({ TAG }, { "activity is null" })
    }

    override fun onPaymentSuccess(orderId: String) {
        Bus.purchaseSuccess(PurchaseSuccessMessage(orderId))
        finishAndExit()
    }

    override fun onPaymentFailure(code: String, msg: String) {
        // model.order is read only at callback time, so it reflects whatever order the shared view
        // model holds by then.
        Bus.purchaseFail(
            StoreError(
                model.order,
                "privetec_store",
                code,
                msg,
            ).convertInternalError()
        )
        finishAndExit()
    }

    override fun onPaymentUnknown(code: String, msg: String) {
        Bus.purchasePending(
            StoreError(
                model.order,
                "privetec_store",
                code,
                msg,
            ).convertInternalError()
        )
        finishAndExit()
    }

    override fun onPaymentCancel() {
        Bus.purchaseCancel()
        finishAndExit()
    }
}
