/*
 * Contract between the captcha presenter and its page: the model's createCaptcha suspends and
 * answers through the callback, and the view gets the captcha or an error code and message.
 */
package com.privetec.sdk.seayooaccount.mvp

import com.privetec.sdk.seayooaccount.entity.CreateCaptchaResult
import com.privetec.sdk.seayooaccount.network.IResponseResultCallBack

interface ICreateCaptchaMVP {
    interface View : IBaseView {
        fun onCreateCaptchaSuccess(result: CreateCaptchaResult)
        fun onCreateCaptchaFailure(error: String, msg: String)
        /**
         * The view also has show and stop methods for a processing indicator around the request.
         */
        fun showProcessLoading()
        fun stopProcessLoading()
    }

    interface Model {
        suspend fun createCaptcha(
            account: String,
            action: String,
            callback: IResponseResultCallBack<CreateCaptchaResult>
        )
    }
}
