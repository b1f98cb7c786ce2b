/*
 * Runs an Alipay payment and maps its outcome to one of the four view callbacks. aliPay launches
 * on the main dispatcher and runs the blocking PayTask call on IO. Both forms of the SDK's answer
 * are turned into one key/value map, and the result is reported back on the main thread.
 */
package com.privetec.sdk.seayoostore.presenter

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.printStackTrace
import com.privetec.sdk.seayoostore.mvp.IAliPayAppMVP
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AliPayAppPresenter(private val view: IAliPayAppMVP.View) : IAliPayAppMVP.Presenter {

    private val tag = "AliPayAppPresenter"

    /**
     * Pays the signed order string with the Alipay SDK ("v2": payV2, otherwise pay), off the main
     * thread, and answers by the SDK's resultStatus: 9000 paid, 6001 cancelled, 8000/6004 result
     * unknown, anything else failed.
     */
    override fun aliPay(activity: Activity, orderId: String, orderInfo: String, zfbVersion: String) {
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    val payTask = PayTask(activity)
                    if (zfbVersion == "v2") {
                        payTask.payV2(orderInfo, true) ?: emptyMap()
                    } else {
                        // Both branches yield a map, so status and memo are read the same way
                        // below; a null answer becomes an empty map.
                        parseV1Result(payTask.pay(orderInfo, true) ?: "")
                    }
                } catch (t: Throwable) {
                    printStackTrace { t }
                    // A thrown SDK error becomes an empty map. Its missing status falls to the
                    // else branch, which reports a failure with an empty code and message.
                    emptyMap()
                }
            }
            val status = result["resultStatus"] ?: ""
            val memo = result["memo"] ?: ""
            LogUtils.d({ tag }, { "aliPay $zfbVersion resultStatus: $status, memo: $memo" })
            when (status) {
                "9000" -> view.onPaymentSuccess(orderId)
                "6001" -> view.onPaymentCancel()
                "8000", "6004" -> view.onPaymentUnknown(status, memo)
                else -> view.onPaymentFailure(status, memo)
            }
        }
    }

    /**
     * pay() answers "resultStatus={9000};memo={...};result={...}".
     */
    private fun parseV1Result(result: String): Map<String, String> {
        // For resultStatus={6001};memo={};result={} the lazy (.*?) stops at the first closing
        // brace that is followed by a semicolon or the end. That gives resultStatus→6001,
        // memo→empty and result→empty.
        return Regex("(\\w+)=\\{(.*?)\\}(;|$)").findAll(result)
            .associate { it.groupValues[1] to it.groupValues[2] }
    }
}
