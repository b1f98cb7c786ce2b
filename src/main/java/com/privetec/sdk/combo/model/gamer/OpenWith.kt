package com.privetec.sdk.combo.model.gamer

/**
 * How a short link's page is opened: in the SDK's web view or in the browser.
 */
enum class OpenWith(val value: String) {
    Webview("webview"),
    Browser("browser");

    companion object {
        /**
         * An unknown value gives Webview.
         */
        fun fromString(s: String): OpenWith = values().firstOrNull { it.value.equals(s, ignoreCase = true) } ?: Webview
    }
}
