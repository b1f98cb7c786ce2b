package com.privetec.sdk.seayoostore.mvp

import com.privetec.sdk.seayoostore.entiy.QueryPayment

interface ISandboxPaymentMVP {
    /** Requests its payment as the cashier does, then queries it. */
    interface View : ICashierMVP.View {
        fun onQueryPaymentSuccess(result: QueryPayment.Response)
        fun onQueryPaymentFailure(code: String, msg: String)
    }

    interface Presenter : ICashierMVP.Presenter {
        fun queryPayment(orderToken: String, paymentMethod: String)
    }
}
