package com.privetec.sdk.seayoostore.mvp

import com.privetec.sdk.seayoostore.entiy.QueryPayment
import com.privetec.sdk.seayoostore.entiy.RequestPayment

interface ISandboxPaymentMVP {
    interface View {
        fun onRequestPaymentSuccess(orderId: String, paymentArgs: RequestPayment.PaymentArgs)
        fun onRequestPaymentFailure(code: String, msg: String)
        fun onQueryPaymentSuccess(result: QueryPayment.Response)
        fun onQueryPaymentFailure(code: String, msg: String)
    }

    interface Presenter {
        fun requestPayment(orderToken: String, paymentMethod: String)
        fun queryPayment(orderToken: String, paymentMethod: String)
    }
}
