package com.privetec.sdk.combo.manager

import android.app.Activity
import android.content.Context
import com.privetec.sdk.api.model.options.ComplainOptions
import com.privetec.sdk.combo.Callback
import com.privetec.sdk.combo.model.anns.AnnouncementsProfile
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.core.utils.LogUtils

/*
 * The server and page steps of the announcements, complaint and short link flows, run in the
 * managers' Main coroutines.
 */

private const val tag = "ComboRoutines"

/**
 * Version of the gamer API paths, as GamerManager builds its goto link.
 */
private const val GAMER_API_VERSION = "v1"

/**
 * Asks the server whether announcements newer than the cached profile (last shown time and
 * level) are available for this user and level.
 */
internal suspend fun checkAnnouncementsRoutine(
    profile: AnnouncementsProfile,
    uid: String?,
    level: Int?,
    profileName: String?,
) {
    try {
        val result = ComboClient.checkAnnouncements(
            lastTime = profile.lastTime,
            lastLevel = profile.lastLevel,
            comboId = uid,
            level = level,
        )
        LogUtils.i(tag, "checkAnnouncements profile = $profileName result = $result")
        Callback.onCheckAnnouncements(result.newAnnouncementsAvailable)
    } catch (e: InternalError) {
        ErrorTrackingManager.captureException(e)
        Callback.onCheckAnnouncementsFail(e)
    }
}

/**
 * Loads the announcements page; a missing width or height ratio is 100, as for the complaint and
 * gift code pages.
 */
internal suspend fun openAnnouncementsRoutine(
    activity: Activity,
    url: String,
    width: Int?,
    height: Int?,
    profile: String?,
    level: Int?,
) {
    AnnouncementsManager.loadAnnouncements(activity, url, width ?: 100, height ?: 100, profile, level)
}

/**
 * Creates the complaint ticket, then loads the complaint page with it.
 */
internal suspend fun complainTask(identityToken: String, options: ComplainOptions, activity: Activity) {
    try {
        val ticket = ComboClient.createComplainTicket(
            identityToken,
            options.targetType,
            options.targetId,
            options.targetName,
            options.serverId,
            options.roleId,
            options.roleName,
        )
        ComplainManager.loadComplainPage(activity, ticket, options)
    } catch (e: InternalError) {
        LogUtils.e(tag, "createComplainTicket fail = $e")
        ErrorTrackingManager.captureException(e)
        Callback.onComplainFail(e)
    }
}

/**
 * Fetches the short link's configuration from the gamer API, then opens the link with it.
 */
internal suspend fun loadShortLinkConfig(
    shortLink: String,
    onError: (_: InternalError?) -> Unit,
    activity: Context,
    gameData: Map<String, String>,
) {
    try {
        val config = ComboClient.getGamerLinkConfig(GamerManager.gamerApiEndpoint, GAMER_API_VERSION, shortLink)
        LogUtils.i(tag, "loadShortLinkConfig shortLink = $shortLink config = $config")
        GamerManager.gotoLink(activity, shortLink, config, gameData, onError)
    } catch (e: InternalError) {
        onError(e)
    }
}
