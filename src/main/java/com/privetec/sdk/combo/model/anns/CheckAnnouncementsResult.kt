package com.privetec.sdk.combo.model.anns

import com.google.gson.annotations.SerializedName

/**
 * The answer of /v1/client/check-announcements.
 */
data class CheckAnnouncementsResult(
    @SerializedName("new_announcements_available")
    val newAnnouncementsAvailable: Boolean = false,
)
