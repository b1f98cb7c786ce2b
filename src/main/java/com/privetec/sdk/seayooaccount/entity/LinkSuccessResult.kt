package com.privetec.sdk.seayooaccount.entity

import com.privetec.sdk.combo.model.account.Credential as ComboCredential

/**
 * The identity being linked (credential) and the Privetec account it is linked to.
 */
data class LinkSuccessResult(
    var loginSuccessResult: LoginSuccessResult?,
    val credential: ComboCredential,
)
