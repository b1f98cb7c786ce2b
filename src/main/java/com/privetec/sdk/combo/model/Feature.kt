package com.privetec.sdk.combo.model

/**
 * Features a module may offer; asked through isFeatureAvailable.
 */
enum class Feature {
    UPDATE_GAME,
    QUIT,
    PRODUCT_QUANTITY,
    PRIVETEC_ACCOUNT,
    CONTACT_SUPPORT,
    SHARE,
}
