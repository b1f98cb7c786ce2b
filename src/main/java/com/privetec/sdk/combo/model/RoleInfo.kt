package com.privetec.sdk.combo.model

/**
 * The game role reported to the IdP modules on role creation and game entry.
 */
data class RoleInfo(
    val roleId: String = "",
    val roleName: String = "",
    val roleLevel: Int = 0,
    val serverId: String = "",
    val serverName: String = "",
)
