/*
 * An enum naming five SDK features.
 */
package com.privetec.sdk.api.model.options

enum class ComboSDKFeature {
    UPDATE_GAME, QUIT, PRODUCT_QUANTITY, PRIVETEC_ACCOUNT, CONTACT_SUPPORT
}
