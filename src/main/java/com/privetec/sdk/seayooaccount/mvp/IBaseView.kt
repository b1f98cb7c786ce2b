package com.privetec.sdk.seayooaccount.mvp

/**
 * What every account screen offers its presenter.
 */
interface IBaseView {
    fun showToast(msg: String)
}
