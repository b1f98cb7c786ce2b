package com.privetec.sdk.seayoostore.presenter

import com.privetec.sdk.seayoostore.entiy.QueryPayment
import com.privetec.sdk.seayoostore.mvp.IWeixinH5MVP
import com.privetec.sdk.seayoostore.networking.StoreClient
import com.privetec.sdk.seayoostore.utils.PrivetecStoreLoadingDialogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WeixinH5Presenter(private val view: IWeixinH5MVP.View) : IWeixinH5MVP.Presenter {

    /**
     * May be called from the page's JavaScript bridge thread; the query and every answer run on
     * the main thread. While the order is unpaid the loading dialog stays up for the view's next
     * query; the view dismisses it when it stops asking.
     */
    override fun queryPayment(orderToken: String, paymentMethod: String) {
        CoroutineScope(Dispatchers.Main).launch {
            PrivetecStoreLoadingDialogUtil.show()
            StoreClient.queryPayment(
                QueryPayment.Request(orderToken, paymentMethod),
                success = { response ->
                    if (response.isPaid()) {
                        PrivetecStoreLoadingDialogUtil.dismiss()
                        view.onQueryPaymentSuccess(response)
                    } else {
                        view.onQueryPaymentAgain()
                    }
                },
                fail = { error ->
                    PrivetecStoreLoadingDialogUtil.dismiss()
                    val (code, msg) = error.toPaymentFailure()
                    view.onQueryPaymentFailure(code, msg)
                }
            )
        }
    }
}
