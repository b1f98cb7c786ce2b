/*
 * Options for checking and opening announcements; opening also takes a width and height, and every
 * field is optional.
 */
package com.privetec.sdk.api.model.options

data class CheckAnnouncementsOptions(
    val profile: String? = null,
    val level: Int? = null,
)

data class OpenAnnouncementsOptions(
    val profile: String? = null,
    val level: Int? = null,
    val width: Int? = null,
    val height: Int? = null,
)
