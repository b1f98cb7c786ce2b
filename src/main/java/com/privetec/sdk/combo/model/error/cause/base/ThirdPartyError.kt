package com.privetec.sdk.combo.model.error.cause.base

import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.InternalError

/**
 * An error raised by a module (a third-party SDK or one of the SDK's own modules).
 * @property moduleName the Module.moduleName of the module that failed
 * @property enableTracking false keeps the error out of error tracking
 */
abstract class ThirdPartyError(
    val moduleName: String,
    val enableTracking: Boolean = true,
) : BaseCause() {

    fun convertInternalError(): InternalError = Errors.create(this)
}
