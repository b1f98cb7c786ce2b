/*
 * A game role and its server; Gson reads each field from a lower- or upper-camel key, and absent
 * values fall back to empty strings or level 0.
 */
package com.privetec.sdk.api.model.options

import com.google.gson.annotations.SerializedName

data class ComboSDKRoleInfo(
    @SerializedName(value = "roleId", alternate = ["RoleId"])
    val roleId: String = "",
    @SerializedName(value = "roleName", alternate = ["RoleName"])
    val roleName: String = "",
    @SerializedName(value = "roleLevel", alternate = ["RoleLevel"])
    val roleLevel: Int = 0,
    @SerializedName(value = "serverId", alternate = ["ServerId"])
    val serverId: String = "",
    @SerializedName(value = "serverName", alternate = ["ServerName"])
    val serverName: String = "",
)
