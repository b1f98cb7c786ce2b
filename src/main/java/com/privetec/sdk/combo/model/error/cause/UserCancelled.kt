package com.privetec.sdk.combo.model.error.cause

import com.privetec.sdk.combo.model.error.cause.base.BaseCause

/**
 * The user cancelled the operation.
 */
class UserCancelled : BaseCause() {
    override val description: String get() = "User cancelled"
}
