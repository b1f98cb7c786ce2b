/*
 * Helpers that map a sign-in response to a User, read a distinct id from an extras map, and report
 * module versions from the IdP and store managers as either a sorted map or a bracketed string.
 */
package com.privetec.sdk.combo.utils

import com.privetec.sdk.combo.manager.IdPManager
import com.privetec.sdk.combo.manager.StoreManager
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.networking.model.SignIn

/**
 * Null string fields from the response become empty strings; the other fields are copied as they
 * are.
 */
internal fun convertUser(response: SignIn.Response): User {
    return with(response) {
        User(
            comboId = comboId ?: "",
            idp = idp ?: "",
            externalId = externalId ?: "",
            externalName = externalName ?: "",
            identityToken = identityToken ?: "",
            expiresAt = expiresAt ?: "",
            realNameRequired = realNameRequired,
            realNameTicket = realNameTicket ?: "",
            fangchenmiTtl = fangchenmiTtl,
            isSignUp = isSignUp,
            isNewUser = isNewUser,
            upushAliases = upushAliases,
            upushTags = upushTags
        )
    }
}

internal fun convertThinkingDataDistinctId(extra: Map<String, Any>): String {
    // Only String or Int values are accepted; a Long, a Double or a missing key gives an empty
    // string.
    return when (val value = extra["thinking_data_distinct_id"]) {
        is String -> value
        is Int -> value.toString()
        else -> ""
    }
}

/**
 * 获取各模块版本号
 */
fun getVersionedModuleNames(): String {
    return buildString {
        val moduleAndVersions = getCombinedModuleVersions().entries.joinToString(
            separator = ", ",
            transform = { "${it.key} ${it.value}" }
        )
        append("(")
        append(moduleAndVersions)
        append(")")
    }
}

/**
 * 获取合并后的各模块版本号
 */
fun getCombinedModuleVersions(): Map<String, String> {
    val idpVersions = IdPManager.moduleVersionNames
    val storeVersions = StoreManager.moduleVersionNames
    // IdP entries go in first, so for a duplicate module name the IdP version wins. toSortedMap
    // then orders keys by natural string order; for example, {b=2, a=1} becomes "(a 1, b 2)" in
    // getVersionedModuleNames.
    return buildMap {
        putAll(idpVersions)
        storeVersions.forEach { (key, value) ->
            if (!containsKey(key)) {
                put(key, value)
            }
        }
    }.toSortedMap()
}
