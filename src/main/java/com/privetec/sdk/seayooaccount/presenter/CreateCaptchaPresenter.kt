package com.privetec.sdk.seayooaccount.presenter

import com.privetec.sdk.seayooaccount.model.CreateCaptchaModel
import com.privetec.sdk.seayooaccount.mvp.ICreateCaptchaMVP
import kotlinx.coroutines.launch

/**
 * Creates the captcha that guards sending a code or a password login. The processing dialog stays
 * up on success; the view closes it when the captcha page shows or the login goes on.
 */
internal class CreateCaptchaPresenter(private val view: ICreateCaptchaMVP.View) : BasePresenter() {
    private val model: ICreateCaptchaMVP.Model = CreateCaptchaModel()

    fun doCreateCaptcha(account: String, action: String) {
        view.showProcessLoading()
        scope.launch {
            model.createCaptcha(account, action, reply({ view.onCreateCaptchaSuccess(it) }, { error, msg ->
                view.stopProcessLoading()
                view.onCreateCaptchaFailure(error, msg)
            }))
        }
    }
}
