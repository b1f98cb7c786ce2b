package com.privetec.sdk.combo.model.gamer

/**
 * The kind of a short link.
 */
enum class LinkType(val value: String) {
    EVENT("event"),
    WEIXIN("weixin");

    companion object {
        /**
         * An unknown value gives EVENT.
         */
        fun fromString(s: String): LinkType = values().firstOrNull { it.value.equals(s, ignoreCase = true) } ?: EVENT
    }
}
