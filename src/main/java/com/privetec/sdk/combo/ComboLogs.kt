/*
 * Tag and message strings for Combo's logs. Each tag is built by prefixing Combo.tag to the API
 * name as a compile-time constant, and each message function formats its arguments into one line.
 */
package com.privetec.sdk.combo

import com.privetec.sdk.combo.model.SetupFailMessage
import com.privetec.sdk.combo.model.SetupOptions

/*
 * Log tags and messages of Combo's APIs.
 */

internal const val setupQuickClickTag = "${Combo.tag}setup"
internal const val setupQuickClickMessage = "setup isQuickDoubleClick"

/**
 * Has the same text as setupQuickClickTag, so both setup logs appear under one tag.
 */
internal const val setupStartTag = "${Combo.tag}setup"

/**
 * The publishable key is masked, keeping its first four characters.
 */
internal fun setupStartMessage(options: SetupOptions): String =
    "setup gameId = ${options.gameId}, publishableKey = ${options.publishableKey.take(4)}***, " +
        "endpoint = ${options.endpoint}, extra = ${options.extra}"

internal const val purchaseStartTag = "${Combo.tag}purchase"
internal fun purchaseLog(orderToken: String): String = "purchase orderToken = $orderToken"

internal const val preloadAdStartTag = "${Combo.tag}preloadAd"
internal fun preloadAdLog(placementId: String): String = "preloadAd placementId = $placementId"

internal const val showAdStartTag = "${Combo.tag}showAd"
internal fun showAdLog(placementId: String): String = "showAd placementId = $placementId"

internal const val onSetupSuccessLogTag = "${Combo.tag}onSetupSuccess"
internal const val onSetupSuccessLogMessage = "setup success"

internal const val onSetupFailLogTag = "${Combo.tag}onSetupFail"
/**
 * Uses string interpolation, so the error's toString decides the logged text.
 */
internal fun onSetupFailLogMessage(event: SetupFailMessage): String = "setup fail error = ${event.error}"

internal const val downloadUrlLogTag = "${Combo.tag}getDownloadUrl"
internal fun downloadUrlLogMessage(downloadUrl: String): String = "downloadUrl = $downloadUrl"

internal const val initWithEulaAgreedTag = "${Combo.tag}initWithEulaAgreed"
internal const val initWithEulaAgreedMessage = "game eula not agreed, DeviceUtils is not initialized"

/**
 * This is only a tag; the attach step builds its own message from the distro and module list it
 * read.
 */
internal const val attachBaseContextTag = "${Combo.tag}attachBaseContext"
