package com.privetec.sdk.combo.model.anns

import com.google.gson.annotations.SerializedName

/**
 * When the announcements were last opened, and at which game level.
 * @property lastTime unix seconds
 */
data class AnnouncementsProfile(
    @SerializedName("last_time")
    val lastTime: Int = 0,
    @SerializedName("last_level")
    val lastLevel: Int? = null,
)
