package com.privetec.sdk.seayooaccount.entity

/**
 * An account that logged in on this device and can log in again with its token.
 */
data class HistoryAccount(
    val userId: String,
    val token: String,
    val mobile: String?,
    val lastLoginTime: Long,
) {
    /** The token that signs this account's automatic login. */
    val signature: String
        get() = token

    /** The id the stored row is kept under. */
    val unionId: String
        get() = userId
}
