/*
 * Names the account identity providers, each keyed by a domain string; fromDomain parses such a
 * string back into a constant and toModule maps each constant to its Module entry.
 */
package com.privetec.sdk.combo.model.account

import com.privetec.sdk.combo.model.Module

enum class IdP(val domain: String) {

    PRIVETEC_ACCOUNT("privetec_account"),
    GUEST("guest"),
    M4399("4399"),
    BILIBILI("bilibili"),
    DOUYIN("douyin"),
    HONOR("honor"),
    HUAWEI("huawei"),
    LEIDIAN("leidian"),
    MAOWO("maowo"),
    OPPO("oppo"),
    TAPTAP("taptap"),
    UC("uc"),
    VIVO("vivo"),
    XIAOMI("xiaomi"),
    YING_YONG_BAO("yingyongbao"),
    LENOVO("lenovo"),
    MEIZU("meizu"),
    NUBIA("nubia"),
    COOLPAD("coolpad"),
    JUEFENG("juefeng"),
    MEITUO("meituo");

    companion object {

        /**
         * Scans values() in declaration order and returns the first constant whose domain matches
         * exactly and case-sensitively; "qq" or "douyin_open" returns null, since no IdP carries
         * those domains.
         */
        fun fromDomain(domain: String): IdP? {
            IdP.values().forEach {
                if (it.domain == domain) return it
            }
            return null
        }
    }

    fun toModule(): Module {
        // The when has no else branch and covers every constant, so adding an IdP fails to compile
        // until it is mapped here.
        return when (this) {
            PRIVETEC_ACCOUNT -> Module.PRIVETEC_ACCOUNT
            M4399 -> Module.M4399
            BILIBILI -> Module.BILIBILI
            DOUYIN -> Module.DOUYIN
            HONOR -> Module.HONOR
            HUAWEI -> Module.HUAWEI
            LEIDIAN -> Module.LEIDIAN
            MAOWO -> Module.MAOWO
            OPPO -> Module.OPPO
            TAPTAP -> Module.TAPTAP
            UC -> Module.UC
            VIVO -> Module.VIVO
            XIAOMI -> Module.XIAOMI
            YING_YONG_BAO -> Module.YING_YONG_BAO
            GUEST -> Module.GUEST
            LENOVO -> Module.LENOVO
            MEIZU -> Module.MEIZU
            NUBIA -> Module.NUBIA
            COOLPAD -> Module.COOLPAD
            JUEFENG -> Module.JUEFENG
            MEITUO -> Module.MEITUO
        }
    }
}
