/*
 * Contract between the Alipay payment screen and its presenter. The presenter starts a payment,
 * and the view hears the outcome through one of four callbacks.
 */
package com.privetec.sdk.seayoostore.mvp

import android.app.Activity

interface IAliPayAppMVP {
    interface View {
        fun onPaymentSuccess(orderId: String)
        fun onPaymentFailure(code: String, msg: String)
        fun onPaymentUnknown(code: String, msg: String)
        fun onPaymentCancel()
    }

    interface Presenter {
        fun aliPay(activity: Activity, orderId: String, orderInfo: String, zfbVersion: String)
    }
}
