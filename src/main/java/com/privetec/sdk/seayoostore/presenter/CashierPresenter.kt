/*
 * Asks the store server for the arguments of the chosen payment method and hands them to the view,
 * showing the store loading dialog meanwhile. The requesting flag blocks overlapping requests. The
 * success callback and the failure callback each clear the flag and dismiss the dialog before
 * calling the view.
 */
package com.privetec.sdk.seayoostore.presenter

import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.seayoostore.R
import com.privetec.sdk.seayoostore.entiy.RequestPayment
import com.privetec.sdk.seayoostore.mvp.ICashierMVP
import com.privetec.sdk.seayoostore.networking.StoreClient
import com.privetec.sdk.seayoostore.utils.PrivetecStoreLoadingDialogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CashierPresenter(private val view: ICashierMVP.View) : ICashierMVP.Presenter {

    // A second tap while a request runs is ignored, so one method screen opens.
    private var requesting = false

    override fun requestPayment(orderToken: String, paymentMethod: String) {
        if (requesting) return
        requesting = true
        PrivetecStoreLoadingDialogUtil.show()
        // The flag is set before the coroutine starts, so a tap arriving before the network call
        // begins is already refused.
        CoroutineScope(Dispatchers.Main).launch {
            StoreClient.requestPayment(
                RequestPayment.Request(orderToken, paymentMethod),
                success = { response ->
                    requesting = false
                    PrivetecStoreLoadingDialogUtil.dismiss()
                    val paymentArgs = response.paymentArgs
                    if (paymentArgs != null) {
                        // When the response has no payment arguments, a failure is reported
                        // instead, with the code "no support payment" and the localized
                        // unavailable-method message.
                        view.onRequestPaymentSuccess(response.orderId, paymentArgs)
                    } else {
                        view.onRequestPaymentFailure(
                            "no support payment",
                            getStringById(R.string.combo_iap_payment_method_unavailable_error)
                        )
                    }
                },
                fail = { error ->
                    requesting = false
                    PrivetecStoreLoadingDialogUtil.dismiss()
                    val (code, msg) = error.toPaymentFailure()
                    view.onRequestPaymentFailure(code, msg)
                }
            )
        }
    }
}
