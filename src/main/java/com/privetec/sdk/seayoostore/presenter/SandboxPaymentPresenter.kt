/*
 * Drives the sandbox payment screen. requestPayment is passed unchanged to a CashierPresenter
 * built on the same view. queryPayment asks StoreClient for the order's state and turns the answer
 * into one of the view's two callbacks. The requesting flag is set before the loading dialog shows
 * and cleared in both the success and fail callbacks before the dialog is dismissed, so only one
 * query runs at a time. An answer that isn't paid and a failed request both end in
 * onQueryPaymentFailure: the first with the fixed code "not_paid" and a localized message, the
 * second with the pair toPaymentFailure builds from the error.
 */
package com.privetec.sdk.seayoostore.presenter

import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.seayoostore.R
import com.privetec.sdk.seayoostore.entiy.QueryPayment
import com.privetec.sdk.seayoostore.mvp.ISandboxPaymentMVP
import com.privetec.sdk.seayoostore.networking.StoreClient
import com.privetec.sdk.seayoostore.utils.PrivetecStoreLoadingDialogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SandboxPaymentPresenter(private val view: ISandboxPaymentMVP.View) : ISandboxPaymentMVP.Presenter {

    // Confirm tapped again while the payment is queried is ignored.
    private var requesting = false

    // The payment is requested as the cashier requests it.
    private val cashier = CashierPresenter(view)

    override fun requestPayment(orderToken: String, paymentMethod: String) = cashier.requestPayment(orderToken, paymentMethod)

    /**
     * Paid only when the server says so; an order it reports unpaid is a failure of this payment.
     */
    override fun queryPayment(orderToken: String, paymentMethod: String) {
        if (requesting) return
        requesting = true
        PrivetecStoreLoadingDialogUtil.show()
        CoroutineScope(Dispatchers.Main).launch {
            StoreClient.queryPayment(
                QueryPayment.Request(orderToken, paymentMethod),
                success = { response ->
                    requesting = false
                    PrivetecStoreLoadingDialogUtil.dismiss()
                    if (response.isPaid()) {
                        view.onQueryPaymentSuccess(response)
                    } else {
                        view.onQueryPaymentFailure(
                            "not_paid",
                            getStringById(R.string.combo_payment_result_not_found_text)
                        )
                    }
                },
                fail = { error ->
                    requesting = false
                    PrivetecStoreLoadingDialogUtil.dismiss()
                    val (code, msg) = error.toPaymentFailure()
                    view.onQueryPaymentFailure(code, msg)
                }
            )
        }
    }
}
