/*
 * Models the sign-in exchange: a generic Request pairs an IdP name with one of the credential
 * classes below, and Gson writes that credential as the nested credential object. Response holds
 * the user the server sends back. The type parameter lets one Request shape carry any store's
 * credential. Supporting another IdP therefore takes only another credential class with its own
 * SerializedName keys.
 */
package com.privetec.sdk.combo.networking.model

import com.google.gson.annotations.SerializedName

/**
 * POST /v1/client/sign-in: the IdP's credential in, the SDK user out.
 */
class SignIn {

    /**
     * @property idp the server's name of the IdP, e.g. "privetec"
     * @property deviceToken the push device token, sent when there is one
     */
    data class Request<T>(
        @SerializedName("idp")
        val idp: String,
        @SerializedName("credential")
        val credential: T,
    ) {
        /**
         * This property is declared in the body rather than the constructor, so it is left out of
         * the data class's equals, hashCode, toString and copy, yet Gson still writes it as
         * device_token; it is set after the Request is built.
         */
        @SerializedName("device_token")
        var deviceToken: String? = null
    }

    /**
     * The user as the server sends it; every field may be absent.
     */
    data class Response(
        @SerializedName("combo_id")
        val comboId: String? = null,
        @SerializedName("idp")
        val idp: String? = null,
        @SerializedName("external_id")
        val externalId: String? = null,
        @SerializedName("external_name")
        val externalName: String? = null,
        @SerializedName("identity_token")
        val identityToken: String? = null,
        @SerializedName("expires_at")
        val expiresAt: String? = null,
        @SerializedName("real_name_required")
        val realNameRequired: Boolean = false,
        @SerializedName("real_name_ticket")
        val realNameTicket: String? = null,
        @SerializedName("fangchenmi_ttl")
        val fangchenmiTtl: Int? = null,
        @SerializedName("is_sign_up")
        val isSignUp: Boolean = false,
        @SerializedName("is_new_user")
        val isNewUser: Boolean = false,
        @SerializedName("upush_aliases")
        val upushAliases: Map<String, String> = emptyMap(),
        @SerializedName("upush_tags")
        val upushTags: Array<String> = emptyArray(),
    )

    /**
     * None of these credential classes shares a supertype, so Request accepts any of them, and the
     * caller must pair each with the matching idp string.
     */
    data class PrivetecCredential(
        @SerializedName("user_id")
        val userId: String,
        @SerializedName("token")
        val token: String,
    )

    /**
     * uid and session are sent as strings under the same names.
     */
    data class XiaomiCredential(
        @SerializedName("uid")
        val uid: String,
        @SerializedName("session")
        val session: String,
    )

    /**
     * Sends an authorization_code together with display_name; both are required non-null strings.
     */
    data class HuaweiCredential(
        @SerializedName("authorization_code")
        val authorizationCode: String,
        @SerializedName("display_name")
        val displayName: String,
    )

    /**
     * Here age is a JSON number, while some other credentials send a boolean or a birthday string
     * instead.
     */
    data class VivoCredential(
        @SerializedName("auth_token")
        val authToken: String,
        @SerializedName("age")
        val age: Int,
    )

    /**
     * A single-field credential: only sid is sent.
     */
    data class UCCredential(
        @SerializedName("sid")
        val sid: String,
    )

    /**
     * token and ssoid are strings, and age goes out as an Int.
     */
    data class OppoCredential(
        @SerializedName("token")
        val token: String,
        @SerializedName("ssoid")
        val ssoid: String,
        @SerializedName("age")
        val age: Int,
    )

    /**
     * LinkIdentity.Request also sends this class, so its keys serve both sign-in and identity
     * linking; age_range is an Int.
     */
    data class TapTapCredential(
        @SerializedName("kid")
        val kid: String,
        @SerializedName("mac_key")
        val macKey: String,
        @SerializedName("age_range")
        val ageRange: Int,
    )

    /**
     * Has the same JSON shape, uid and token, as M4399Credential.
     */
    data class BiliBiliCredential(
        @SerializedName("uid")
        val uid: String,
        @SerializedName("token")
        val token: String,
    )

    /**
     * Gson writes JSON identical to BiliBiliCredential's, so only the Request's idp string tells
     * the two apart.
     */
    data class M4399Credential(
        @SerializedName("uid")
        val uid: String,
        @SerializedName("token")
        val token: String,
    )

    /**
     * Only a union_token string is sent.
     */
    data class HonorCredential(
        @SerializedName("union_token")
        val unionToken: String,
    )

    /**
     * auth_method travels with open_id and open_key, all three strings.
     */
    data class YingYongBaoCredential(
        @SerializedName("auth_method")
        val authMethod: String,
        @SerializedName("open_id")
        val openId: String,
        @SerializedName("open_key")
        val openKey: String,
    )

    /**
     * Carries a single access_token.
     */
    data class DouyinCredential(
        @SerializedName("access_token")
        val accessToken: String,
    )

    /**
     * Age data comes as an is_adult boolean plus a birthday string, not a numeric age.
     */
    data class LeiDianCredential(
        @SerializedName("user_uid")
        val userUid: String,
        @SerializedName("user_token")
        val userToken: String,
        @SerializedName("is_adult")
        val isAdult: Boolean,
        @SerializedName("birthday")
        val birthday: String,
    )

    /**
     * The Kotlin property memID is written under the key mem_id.
     */
    data class MaowoCredential(
        @SerializedName("mem_id")
        val memID: String,
        @SerializedName("user_token")
        val userToken: String,
    )

    /**
     * Sends guest_id and guest_secret instead of a store token.
     */
    data class GuestCredential(
        @SerializedName("guest_id")
        val guestId: String,
        @SerializedName("guest_secret")
        val guestSecret: String,
    )

    /**
     * st is a string, while is_authened and age are sent as a Boolean and an Int.
     */
    data class LenovoCredential(
        @SerializedName("st")
        val st: String,
        @SerializedName("is_authened")
        val isAuthened: Boolean,
        @SerializedName("age")
        val age: Int,
    )

    /**
     * Sends uid with session_id, both strings.
     */
    data class MeizuCredential(
        @SerializedName("uid")
        val uid: String,
        @SerializedName("session_id")
        val sessionId: String,
    )

    /**
     * Adds game_id to the uid and session_id pair that MeizuCredential sends.
     */
    data class NubiaCredential(
        @SerializedName("uid")
        val uid: String,
        @SerializedName("game_id")
        val gameId: String,
        @SerializedName("session_id")
        val sessionId: String,
    )

    /**
     * Sends one auth_code string.
     */
    data class CoolpadCredential(
        @SerializedName("auth_code")
        val authCode: String,
    )

    /**
     * Sends five fields: user_id, user_name and user_token, plus is_authenticated and age.
     */
    data class JuefengCredential(
        @SerializedName("user_id")
        val userId: String,
        @SerializedName("user_name")
        val userName: String,
        @SerializedName("user_token")
        val userToken: String,
        @SerializedName("is_authenticated")
        val isAuthenticated: Boolean,
        @SerializedName("age")
        val age: Int,
    )

    /**
     * Sends birthday, is_real_name and age together, alongside uid, channel and token.
     */
    data class MeituoCredential(
        @SerializedName("uid")
        val uid: String,
        @SerializedName("channel")
        val channel: String,
        @SerializedName("token")
        val token: String,
        @SerializedName("birthday")
        val birthday: String,
        @SerializedName("is_real_name")
        val isRealName: Boolean,
        @SerializedName("age")
        val age: Int,
    )
}
