/*
 * Builds the suspend lambdas that Combo queues. Each action captures its arguments when it is
 * built and runs the manager call later, when the queue executes it. Each fail action reports
 * setupNotSucceededError to the matching listener, so a queued call still gets an answer when
 * setup does not succeed.
 */
package com.privetec.sdk.combo

import android.app.Activity
import com.privetec.sdk.combo.manager.AnnouncementsManager
import com.privetec.sdk.combo.manager.ErrorTrackingManager
import com.privetec.sdk.combo.manager.GamerManager
import com.privetec.sdk.combo.manager.IdPManager
import com.privetec.sdk.combo.manager.ShareManager
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.share.ShareOptions

/*
 * The actions Combo queues with processAction, and the failure callbacks queued with them.
 */

internal fun loginAction(activity: Activity): suspend () -> Unit = {
    IdPManager.login(activity)
}

/**
 * The activity is captured when the lambda is built, so that same instance is used when it runs,
 * even if another activity is in front by then.
 */
internal fun logoutAction(activity: Activity): suspend () -> Unit = {
    IdPManager.logout(activity)
}

internal fun shareAction(activity: Activity, options: ShareOptions): suspend () -> Unit = {
    ShareManager.share(activity, options)
}

/**
 * Unlike the other actions, this one reports its outcome itself. A null error goes to
 * onOpenShortLink, while a non-null error is first captured for error tracking and then sent to
 * onOpenShortLinkFail.
 */
internal fun openShortLinkAction(
    activity: Activity,
    shortLink: String,
    gameData: Map<String, String>,
): suspend () -> Unit = {
    // onError(null) means the link was opened.
    GamerManager.openShortLink(activity, shortLink, gameData) { error ->
        if (error == null) {
            Callback.onOpenShortLink()
        } else {
            // Capture runs before the listener, so the error is recorded even if the listener
            // throws.
            ErrorTrackingManager.captureException(error)
            Callback.onOpenShortLinkFail(error)
        }
    }
}

/**
 * profile and level pass through as given, nulls included.
 */
internal fun checkAnnouncementsAction(
    activity: Activity,
    profile: String?,
    level: Int?,
): suspend () -> Unit = {
    AnnouncementsManager.checkAnnouncements(activity, profile, level)
}

internal fun openAnnouncementsAction(
    activity: Activity,
    profile: String?,
    level: Int?,
    width: Int?,
    height: Int?,
): suspend () -> Unit = {
    AnnouncementsManager.openAnnouncements(activity, profile, level, width, height)
}

/**
 * The error a queued call fails with when setup has not succeeded: the error recorded before
 * setup if there is one.
 */
internal fun setupNotSucceededError(): InternalError =
    Combo.setupError ?: Errors.create("Combo SDK setup has not succeeded")

/**
 * The error is built when the lambda runs, not when it is queued, so a setupError recorded between
 * those two moments is the one reported.
 */
internal fun purchaseFailAction(): suspend () -> Unit = {
    Callback.onPurchaseFail(setupNotSucceededError())
}

internal fun preloadAdFailAction(): suspend () -> Unit = {
    Callback.onPreloadFail(setupNotSucceededError())
}

internal fun showAdFailAction(): suspend () -> Unit = {
    Callback.onShowAdFail(setupNotSucceededError())
}

internal fun loginFailAction(): suspend () -> Unit = {
    Callback.onLoginFail(setupNotSucceededError())
}

internal fun logoutFailAction(): suspend () -> Unit = {
    Callback.onLogoutFail(setupNotSucceededError())
}

internal fun shareFailAction(): suspend () -> Unit = {
    Callback.onShareFail(setupNotSucceededError())
}

internal fun openShortLinkFailAction(): suspend () -> Unit = {
    Callback.onOpenShortLinkFail(setupNotSucceededError())
}

internal fun checkAnnouncementsFailAction(): suspend () -> Unit = {
    Callback.onCheckAnnouncementsFail(setupNotSucceededError())
}

internal fun openAnnouncementsFailAction(): suspend () -> Unit = {
    Callback.onOpenAnnouncementsFail(setupNotSucceededError())
}
