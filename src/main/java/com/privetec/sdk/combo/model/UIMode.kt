package com.privetec.sdk.combo.model

/**
 * Login UI mode given by the server parameters.
 */
enum class UIMode {
    CHINA,
    GLOBAL,
}
