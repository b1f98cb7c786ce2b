/*
 * Shows a cashier screen for the current order and offers a button only for each payment method
 * that the purchase options list. A tap hands the order token and the chosen method to the
 * presenter. initPresenter reads the order and options from the activity-scoped view model, and
 * initView reads those fields into the labels, so it relies on that call coming first. The
 * presenter answers through onRequestPaymentSuccess, which routes by argument type to a navigation
 * action, or through onRequestPaymentFailure. Closing posts a purchase cancel on the bus and a
 * failure posts a purchase failure, and both then finish the screen.
 */
package com.privetec.sdk.seayoostore.view

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels

import com.privetec.sdk.combo.model.error.cause.operation.StoreError
import com.privetec.sdk.combo.model.payment.Order
import com.privetec.sdk.combo.model.payment.PrivetecPurchaseOptions
import com.privetec.sdk.combo.utils.purchaseCancel
import com.privetec.sdk.combo.utils.purchaseFail
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.ToastUtils
import com.privetec.sdk.seayoostore.R
import com.privetec.sdk.seayoostore.entiy.RequestPayment
import com.privetec.sdk.seayoostore.mvp.ICashierMVP
import com.privetec.sdk.seayoostore.presenter.CashierPresenter
import com.privetec.sdk.seayoostore.utils.AppInstallUtils

import java.util.Locale

internal class CashierFragment : BaseFragment(), ICashierMVP.View {

    /**
     * Scoped to the activity, so the order and options set on an earlier screen are visible here.
     */
    private val model: StoreViewModel by activityViewModels()
    private lateinit var presenter: CashierPresenter
    private var curOrder: Order? = null
    private var curPrivetecPurchaseOptions: PrivetecPurchaseOptions? = null

    private var ivClose: ImageView? = null
    private var tvProductDes: TextView? = null
    private var tvProductTotalPrice: TextView? = null
    private var llWeixin: LinearLayout? = null
    private var llZfb: LinearLayout? = null
    private var tvSandboxPayment: TextView? = null

    /**
     * 初始化
     */
    override fun initPresenter() {
        presenter = CashierPresenter(this)
        // The non-null assertions throw if the view model holds no order or options, so this
        // screen cannot open without them.
        curOrder = model.order!!
        curPrivetecPurchaseOptions = model.options!!
    }

    /**
     * 初始化视图
     */
    override fun initView(view: View) {
        ivClose = view.findViewById(R.id.privetec_payment_iv_close)
        tvProductDes = view.findViewById(R.id.privetec_payment_tv_product_des)
        tvProductTotalPrice = view.findViewById(R.id.privetec_payment_tv_product_total_price)
        llWeixin = view.findViewById(R.id.privetec_payment_ll_weixin)
        llZfb = view.findViewById(R.id.privetec_payment_ll_zfb)
        tvSandboxPayment = view.findViewById(R.id.privetec_payment_tv_sandbox)

        ivClose?.setOnClickListener { closeView() }
        // Shows the product name and quantity joined by " * ".
        tvProductDes?.text = "${curOrder?.productName} * ${curOrder?.quantity}"
        tvProductTotalPrice?.text = "￥ ${curOrder?.amount?.formatPrice()}"
        llWeixin?.setOnClickListener { requestWeixinPayment() }
        llZfb?.setOnClickListener { requestAliPayment() }
        tvSandboxPayment?.setOnClickListener { openSandboxPayment() }
        val curOptions = curPrivetecPurchaseOptions
        // Options with no methods end the flow with a purchase failure and exit, skipping the
        // visibility and layout steps below.
        if (curOptions == null || curOptions.paymentMethod.isEmpty()) {
            onPayFailure("no support payment", getStringById(R.string.combo_iap_payment_method_unavailable_error))
            return
        }
        val paymentMethod = curOptions.paymentMethod
        // Each button shows only when its method name appears in paymentMethod, and either Alipay
        // variant shows the Alipay button.
        llWeixin?.isVisible = paymentMethod.contains("weixin_h5")

        llZfb?.isVisible = paymentMethod.contains("alipay_app") ||
                paymentMethod.contains("alipay_app_v2")

        tvSandboxPayment?.isVisible = paymentMethod.contains("privetec_sandbox")

        adjustPaymentMethodsLayout()
    }

    /**
     * When only one button is visible it takes the full width. Every other case, including both
     * buttons shown or both hidden, sets each to 0.47 so two buttons fit side by side.
     */
    private fun adjustPaymentMethodsLayout() {
        if (llWeixin?.isGone == true && llZfb?.isVisible == true) {
            val layoutParams = (llZfb?.layoutParams as ConstraintLayout.LayoutParams).apply {
                matchConstraintPercentWidth = 1.0f
            }
            llZfb?.layoutParams = layoutParams
        } else if (llWeixin?.isVisible == true && llZfb?.isGone == true) {
            val layoutParams = (llWeixin?.layoutParams as ConstraintLayout.LayoutParams).apply {
                matchConstraintPercentWidth = 1.0f
            }
            llWeixin?.layoutParams = layoutParams
        } else {
            val layoutParamsWeixin = llWeixin?.layoutParams as ConstraintLayout.LayoutParams
            val layoutParamsAlipay = llZfb?.layoutParams as ConstraintLayout.LayoutParams
            layoutParamsWeixin.matchConstraintPercentWidth = 0.47f
            layoutParamsAlipay.matchConstraintPercentWidth = 0.47f
            llWeixin?.layoutParams = layoutParamsWeixin
            llZfb?.layoutParams = layoutParamsAlipay
        }
    }

    private fun requestAliPayment() {
        val options = curPrivetecPurchaseOptions ?: return
        // v2 is checked first, so when both Alipay variants are listed the v2 flow is used.
        if (options.paymentMethod.contains("alipay_app_v2")) {
            presenter.requestPayment(options.orderToken, "alipay_app_v2")
        } else if (options.paymentMethod.contains("alipay_app")) {
            presenter.requestPayment(options.orderToken, "alipay_app")
        } else {
            onPayFailure("no support payment", getStringById(R.string.combo_iap_payment_method_unavailable_error))
        }
    }

    private fun requestWeixinPayment() {
        // The non-null assertion throws if the options were cleared, for example after onDestroy.
        presenter.requestPayment(curPrivetecPurchaseOptions?.orderToken!!, "weixin_h5")
    }

    private fun Int.formatPrice(): String {
        // Amounts are in cents, so 1999 shows as 19.99. The default locale decides the decimal
        // separator.
        return String.format(Locale.getDefault(), "%.2f", this / 100.0)
    }

    private fun closeView() {
        // The cancel is posted before the screen exits.
        Bus.purchaseCancel()
        finishAndExit()
    }

    /**
     * 请求支付成功
     */
    override fun onRequestPaymentSuccess(
        orderId: String,
        paymentArgs: RequestPayment.PaymentArgs
    ) {
        // A payment argument type not matched here is ignored and the screen stays open.
        if (paymentArgs is RequestPayment.WeixinH5PaymentArgs) {
            openWeixinPay(paymentArgs)
        } else if (paymentArgs is RequestPayment.AlipayAppPaymentArgs) {
            openAliPay(orderId, paymentArgs.orderInfo, "v1")
        } else if (paymentArgs is RequestPayment.AlipayAppV2PaymentArgs) {
            openAliPay(orderId, paymentArgs.orderInfo, "v2")
        }
    }

    /**
     * zfbVersion is "v1" or "v2" as chosen in onRequestPaymentSuccess, and it travels with orderId
     * and orderInfo to the zfb_action destination.
     */
    private fun openAliPay(orderId: String, orderInfo: String, zfbVersion: String) {
        val args = Bundle().apply {
            putString("orderId", orderId)
            putString("orderInfo", orderInfo)
            putString("zfb_version", zfbVersion)
        }
        navigateTo("zfb_action", args)
    }

    private fun openWeixinPay(paymentArgs: RequestPayment.WeixinH5PaymentArgs) {
        // Without the app installed only a toast is shown and the screen stays, so the user can
        // pick another method.
        if (AppInstallUtils.isWeixinInstall(requireContext())) {
            navigateTo(
                "weixin_action",
                Bundle().apply {
                    putString("h5Url", paymentArgs.h5Url)
                    putString("referer", paymentArgs.referer)
                }
            )
        } else {
            ToastUtils.show(R.string.combo_payment_weixin_not_installed_toast)
        }
    }

    private fun openSandboxPayment() {
        // The sandbox destination gets an empty bundle, with no order data from this screen.
        navigateTo("sandbox_payment_action", Bundle())
    }

    /**
     * 请求支付失败
     */
    override fun onRequestPaymentFailure(code: String, msg: String) {
        LogUtils.d({ TAG }) { "request payment failure, code: $code, msg: $msg" }
        onPayFailure(code, msg)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the options makes later Alipay taps return early.
        curPrivetecPurchaseOptions = null
    }

    private fun onPayFailure(code: String, msg: String) {
        // The error carries the current order, the "privetec_store" source tag, the code and the
        // message, and it is converted and posted before the screen exits.
        Bus.purchaseFail(StoreError(curOrder, "privetec_store", code, msg).convertInternalError())
        finishAndExit()
    }

}
