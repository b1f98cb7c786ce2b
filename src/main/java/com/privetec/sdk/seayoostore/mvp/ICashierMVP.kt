/*
 * Contract for the cashier. The presenter requests payment arguments for an order and a method,
 * and the view gets either those arguments or a failure.
 */
package com.privetec.sdk.seayoostore.mvp

import com.privetec.sdk.seayoostore.entiy.RequestPayment

interface ICashierMVP {
    interface View {
        fun onRequestPaymentSuccess(orderId: String, paymentArgs: RequestPayment.PaymentArgs)
        fun onRequestPaymentFailure(code: String, msg: String)
    }

    interface Presenter {
        fun requestPayment(orderToken: String, paymentMethod: String)
    }
}
