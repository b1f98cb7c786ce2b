/*
 * Contract for real-name submission: the model sends the name and identity card number and answers
 * through the callback, and the view gets the account or an error code and message.
 */
package com.privetec.sdk.seayooaccount.mvp

import com.privetec.sdk.seayooaccount.entity.AccountInfo
import com.privetec.sdk.seayooaccount.network.IResponseResultCallBack

interface IRealNameMVP {
    interface View : IBaseView {
        fun onRealNameSuccess(result: AccountInfo)
        fun onRealNameFailure(error: String, msg: String)
        fun showLoginLoading(delayTime: Long)
        fun stopLoginLoading()
    }

    interface Model {
        suspend fun submit(
            realName: String,
            identityCard: String,
            callback: IResponseResultCallBack<AccountInfo>
        )
    }
}
