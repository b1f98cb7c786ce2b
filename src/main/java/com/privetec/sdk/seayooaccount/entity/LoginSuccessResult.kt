/*
 * Every parameter has a default, so Kotlin gives each class a no-arg constructor that Gson uses. A
 * key absent from the reply therefore keeps its default value.
 */
package com.privetec.sdk.seayooaccount.entity

import com.google.gson.annotations.SerializedName

/**
 * A logged-in Privetec account as the account API returns it after any login.
 */
data class LoginSuccessResult(
    @SerializedName("user") val user: AccountInfo = AccountInfo(),
    @SerializedName("real_name_required") val realNameRequired: Boolean = false,
    @SerializedName("device_grant_required") val deviceGrantRequired: Boolean = false,
    @SerializedName("device_grant_ticket") val deviceGrantTicket: String? = null,
)

/**
 * The user object of the account API; "deleting" in status marks an account being deleted.
 */
data class AccountInfo(
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("token") val token: String = "",
    @SerializedName("status") val status: String? = null,
    @SerializedName("mobile") val mobile: String? = null,
)

/**
 * An absent action reads as "login".
 */
data class CreateLoginOtpSuccessResult(
    @SerializedName("action") val action: String = "login",
)

/**
 * When the reply leaves the fields out, captchaId is empty and the provider and config are null.
 */
data class CreateCaptchaResult(
    @SerializedName("captcha_id") val captchaId: String = "",
    @SerializedName("captcha_provider") val captchaProvider: String? = null,
    @SerializedName("captcha_config") val captchaConfig: String? = null,
)

/**
 * mobile is null when the reply omits it.
 */
data class CreateDeviceGrantOtpSuccessResult(
    @SerializedName("mobile") val mobile: String? = null,
)

/**
 * Unlike LoginSuccessResult, both fields are nullable, so a reply without them reads as null
 * rather than as an empty account or false.
 */
data class GrantDeviceWithOtpSuccessResult(
    @SerializedName("user") val user: AccountInfo? = null,
    @SerializedName("real_name_required") val realNameRequired: Boolean? = null,
)

/**
 * Absent fields read as empty strings rather than null, unlike in ErrorResponse.
 */
data class ErrorResponseResult(
    @SerializedName("error") val error: String = "",
    @SerializedName("message") val message: String = "",
)
