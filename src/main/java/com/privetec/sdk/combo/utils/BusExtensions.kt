/*
 * Gives each SDK event a Bus extension that builds its message and posts it, so callers need not
 * construct the message types themselves. Each helper goes straight to Bus.post. A message carries
 * no payload, an error, a finished message, an external id or a credential.
 */
package com.privetec.sdk.combo.utils

import com.privetec.sdk.combo.model.ClearLoginTokenMessage
import com.privetec.sdk.combo.model.DeleteLoginInfoMessage
import com.privetec.sdk.combo.model.LoginCancelMessage
import com.privetec.sdk.combo.model.PurchaseCancelMessage
import com.privetec.sdk.combo.model.PurchaseFailMessage
import com.privetec.sdk.combo.model.PurchasePendingMessage
import com.privetec.sdk.combo.model.PurchaseSuccessMessage
import com.privetec.sdk.combo.model.SetupSuccessMessage
import com.privetec.sdk.combo.model.ShareFailMessage
import com.privetec.sdk.combo.model.ShareSuccessMessage
import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.UserCancelled
import com.privetec.sdk.core.bus.Bus

// The messages modules and managers post, one helper each.

fun Bus.setupSuccess() = post(SetupSuccessMessage())

/**
 * Cancellation is still delivered with an error, built by Errors.create from UserCancelled.
 */
fun Bus.loginCancel() = post(LoginCancelMessage(Errors.create(UserCancelled())))

fun Bus.shareSuccess() = post(ShareSuccessMessage())

/**
 * The failure message carries the caller's error unchanged.
 */
fun Bus.shareFail(error: InternalError) = post(ShareFailMessage(error))

/**
 * Unlike the other helpers, this one takes the finished message and posts it as is.
 */
fun Bus.purchaseSuccess(message: PurchaseSuccessMessage) = post(message)

fun Bus.purchaseFail(error: InternalError) = post(PurchaseFailMessage(error))

/**
 * A pending purchase also arrives wrapped around an InternalError.
 */
fun Bus.purchasePending(error: InternalError) = post(PurchasePendingMessage(error))

/**
 * Posts the same UserCancelled-based error as loginCancel, here wrapped in PurchaseCancelMessage.
 */
fun Bus.purchaseCancel() = post(PurchaseCancelMessage(Errors.create(UserCancelled())))

/**
 * The account module forgets the stored login of this external id.
 */
fun Bus.deleteLoginInfo(externalId: String) = post(DeleteLoginInfoMessage(externalId))

/**
 * The module owning credential forgets its stored login token.
 */
fun Bus.clearLoginToken(credential: Credential) = post(ClearLoginTokenMessage(credential))
