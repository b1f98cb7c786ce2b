/*
 * Complaint options: target type, id and name default to empty, while server, role, category and
 * size are optional.
 */
package com.privetec.sdk.api.model.options

data class ComplainOptions(
    val targetType: String = "",
    val targetId: String = "",
    val targetName: String = "",
    val serverId: String? = null,
    val roleId: String? = null,
    val roleName: String? = null,
    val category: String? = null,
    val width: Int? = null,
    val height: Int? = null,
)
