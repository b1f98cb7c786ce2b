package com.privetec.sdk.combo.view.web

/**
 * What a page's commands reach through JSInterface. Only the captcha page answers captchaResult, so it does
 * nothing unless overridden.
 */
interface JSInterfaceCallBack {
    fun close()

    fun callBack(message: String)

    fun captchaResult(captchaId: String, captchaResult: String) {}
}
