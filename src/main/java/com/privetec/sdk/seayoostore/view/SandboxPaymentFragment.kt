/*
 * Shows a sandbox checkout for the order held in the activity's StoreViewModel and drives payment
 * through SandboxPaymentPresenter. Tapping confirm asks the presenter to request a payment. A
 * successful request with sandbox arguments then triggers a payment query. A successful query
 * shows a toast and posts a purchase success with the returned order id. A failed request or query
 * posts a StoreError. Tapping close posts a cancel. Each of these outcomes ends by calling
 * finishAndExit.
 */
package com.privetec.sdk.seayoostore.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.activityViewModels

import com.privetec.sdk.combo.model.PurchaseSuccessMessage
import com.privetec.sdk.combo.model.error.cause.operation.StoreError
import com.privetec.sdk.combo.utils.purchaseCancel
import com.privetec.sdk.combo.utils.purchaseFail
import com.privetec.sdk.combo.utils.purchaseSuccess
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.ToastUtils
import com.privetec.sdk.seayoostore.R
import com.privetec.sdk.seayoostore.entiy.QueryPayment
import com.privetec.sdk.seayoostore.entiy.RequestPayment
import com.privetec.sdk.seayoostore.mvp.ISandboxPaymentMVP
import com.privetec.sdk.seayoostore.presenter.SandboxPaymentPresenter

import java.util.Locale

class SandboxPaymentFragment : BaseFragment(), ISandboxPaymentMVP.View {

    private lateinit var ivClose: ImageView
    private lateinit var tvProductDes: TextView
    private lateinit var tvProductTotalPrice: TextView
    private lateinit var tvConfirm: TextView

    /**
     * Scoped to the activity, so this is the same StoreViewModel that PrivetecStoreActivity fills
     * with the order and options.
     */
    private val model: StoreViewModel by activityViewModels()
    private lateinit var presenter: SandboxPaymentPresenter

    override fun initPresenter() {
        presenter = SandboxPaymentPresenter(this)
    }

    override fun initView(view: View) {
        ivClose = view.findViewById(R.id.privetec_payment_iv_close)
        tvProductDes = view.findViewById(R.id.privetec_payment_tv_product_des)
        tvProductTotalPrice = view.findViewById(R.id.privetec_payment_tv_product_total_price)
        tvConfirm = view.findViewById(R.id.privetec_payment_tv_confirm)
        ivClose.setOnClickListener {
            Bus.purchaseCancel()
            finishAndExit()
        }
        // If no order is set, both labels keep whatever text the layout gives them.
        model.order?.let { order ->
            tvProductDes.text = "${order.productName} * ${order.quantity}"
            tvProductTotalPrice.text = "￥ ${formatPrice(order.amount)}"
        }
        tvConfirm.setOnClickListener {
            requestPayment()
        }
    }

    private fun requestPayment() {
        // With no options, an empty token is still sent to the presenter rather than skipping the
        // request.
        val orderToken = model.options?.orderToken ?: ""
        presenter.requestPayment(orderToken, "privetec_sandbox")
    }

    private fun queryPayment() {
        val orderToken = model.options?.orderToken ?: ""
        presenter.queryPayment(orderToken, "privetec_sandbox")
    }

    private fun formatPrice(amount: Int): String {
        // The amount is treated as hundredths: 1999 becomes 19.99. The default locale decides the
        // decimal mark, so some locales show "19,99".
        return String.format(Locale.getDefault(), "%.2f", amount / 100.0)
    }

    override fun onRequestPaymentSuccess(
        orderId: String,
        paymentArgs: RequestPayment.PaymentArgs,
    ) {
        // Only sandbox payment arguments lead on to the query; any other type leaves the screen
        // open with no further call.
        when (paymentArgs) {
            is RequestPayment.PrivetecSandboxPaymentArgs -> {
                queryPayment()
            }
            else -> {}
        }
    }

    override fun onRequestPaymentFailure(code: String, msg: String) {
        LogUtils.d({ TAG }) { "onRequestPaymentFailure code=${code} msg=${msg}" }
        onPayFailure(code, msg)
    }

    override fun onQueryPaymentSuccess(result: QueryPayment.Response) {
        ToastUtils.show(R.string.combo_payment_successful_toast)
        Bus.purchaseSuccess(PurchaseSuccessMessage(result.orderId))
        finishAndExit()
    }

    override fun onQueryPaymentFailure(code: String, msg: String) {
        LogUtils.d({ TAG }) { "onQueryPaymentFailure code=${code} msg=${msg}" }
        onPayFailure(code, msg)
    }

    private fun onPayFailure(code: String, msg: String) {
        val order = model.order
        // The order may be null here. The code and message from the presenter are wrapped with the
        // "privetec_store" tag and converted before being posted.
        val storeError = StoreError(order, "privetec_store", code, msg).convertInternalError()
        Bus.purchaseFail(storeError)
        finishAndExit()
    }
}
