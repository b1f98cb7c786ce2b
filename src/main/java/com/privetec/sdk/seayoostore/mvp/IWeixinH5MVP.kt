package com.privetec.sdk.seayoostore.mvp

import com.privetec.sdk.seayoostore.entiy.QueryPayment

interface IWeixinH5MVP {
    interface View {
        fun onQueryPaymentSuccess(result: QueryPayment.Response)
        fun onQueryPaymentFailure(code: String, msg: String)

        /**
         * The server has no payment for the order yet; the view decides whether to ask again.
         */
        fun onQueryPaymentAgain()
    }

    interface Presenter {
        fun queryPayment(orderToken: String, paymentMethod: String)
    }
}
