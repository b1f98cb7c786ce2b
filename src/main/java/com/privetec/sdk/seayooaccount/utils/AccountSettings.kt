package com.privetec.sdk.seayooaccount.utils

import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.core.utils.SharePreferenceUtils

private const val PRIVETEC_ACCOUNT_SP = "privetec_account"
private const val AUTO_LOGIN = "auto_login"

/** The game hides the close button of the login pages, so logging in cannot be skipped. */
internal fun isHideCloseButton(): Boolean = GlobalParameters.getBooleanValue("privetec_account_hide_close_button")

/** The game shows its own agreement, so the login pages show none. */
internal fun isHideEula(): Boolean = GlobalParameters.getBooleanValue("privetec_account_hide_eula")

/** The login pages show the product name in text instead of the logo. */
internal fun isHideLogo(): Boolean = GlobalParameters.getBooleanValue("privetec_account_hide_logo")

/**
 * Whether the remembered account logs in by itself the next time a login starts.
 */
internal fun SharePreferenceUtils.getAutoLogin(): Boolean = getBoolean(AUTO_LOGIN, false, PRIVETEC_ACCOUNT_SP)

internal fun SharePreferenceUtils.setAutoLogin(value: Boolean) {
    putBoolean(AUTO_LOGIN, value, PRIVETEC_ACCOUNT_SP)
}
