/*
 * Each subclass passes a fixed string to Credential's constructor, so the concrete type alone sets
 * idp: PrivetecCredential().idp is "privetec_account" whatever its fields hold. Every constructor
 * parameter has a default, so each subclass can be built with no arguments, and a value left out
 * reads as "", 0 or false rather than null. Credential is abstract rather than sealed, so
 * subclasses can also be declared outside this file.
 */
package com.privetec.sdk.combo.model.account

/**
 * What an IdP module posts on the Bus when its login succeeds.
 * @property idp the IdP's domain, equal to the moduleName of its Module (e.g. "privetec_account")
 */
abstract class Credential(val idp: String)

/**
 * The generated equals, hashCode and toString cover only the fields listed in the primary
 * constructor, not idp; two credentials of the same class compare by these fields alone, and a
 * credential of another class is never equal.
 */
data class PrivetecCredential(
    val userId: String = "",
    val token: String = "",
    val mobile: String = "",
) : Credential("privetec_account")

data class XiaomiCredential(
    val uid: String = "",
    val session: String = "",
) : Credential("xiaomi")

data class HuaweiCredential(
    val authorizationCode: String = "",
    val displayName: String = "",
) : Credential("huawei")

data class VivoCredential(
    val authToken: String = "",
    val age: Int = 0,
) : Credential("vivo")

data class UCCredential(
    val sid: String = "",
) : Credential("uc")

data class OppoCredential(
    val token: String = "",
    val ssoid: String = "",
    val age: Int = 0,
) : Credential("oppo")

data class TapTapCredential(
    val kid: String = "",
    val macKey: String = "",
    val ageRange: Int = 0,
) : Credential("taptap")

data class BiliBiliCredential(
    val uid: String = "",
    val token: String = "",
) : Credential("bilibili")

data class M4399Credential(
    val uid: String = "",
    val token: String = "",
) : Credential("4399")

data class HonorCredential(
    val unionToken: String = "",
) : Credential("honor")

data class YingYongBaoCredential(
    val authMethod: String = "",
    val openId: String = "",
    val openKey: String = "",
) : Credential("yingyongbao")

data class DouyinCredential(
    val accessToken: String = "",
) : Credential("douyin")

data class LeiDianCredential(
    val userUid: String = "",
    val userToken: String = "",
    val isAdult: Boolean = false,
    val birthday: String = "",
) : Credential("leidian")

data class MaowoCredential(
    val memID: String = "",
    val userToken: String = "",
) : Credential("maowo")

data class GuestCredential(
    val guestId: String = "",
    val guestSecret: String = "",
) : Credential("guest")

data class LenovoCredential(
    val st: String = "",
    val isAuthened: Boolean = false,
    val age: Int = 0,
) : Credential("lenovo")

data class MeizuCredential(
    val uid: String = "",
    val sessionId: String = "",
) : Credential("meizu")

data class NubiaCredential(
    val uid: String = "",
    val gameId: String = "",
    val sessionId: String = "",
) : Credential("nubia")

data class CoolpadCredential(
    val authCode: String = "",
) : Credential("coolpad")

data class JuefengCredential(
    val userId: String = "",
    val userName: String = "",
    val userToken: String = "",
    val isAuthenticated: Boolean = false,
    val age: Int = 0,
) : Credential("juefeng")

/**
 * Unlike the other credentials, every field but uid is nullable and defaults to null, so a value
 * the module did not supply stays distinct from an empty string, false or zero.
 */
data class MeituoCredential(
    val uid: String = "",
    val channel: String? = null,
    val token: String? = null,
    val birthday: String? = null,
    val isRealName: Boolean? = null,
    val age: Int? = null,
) : Credential("meituo")
