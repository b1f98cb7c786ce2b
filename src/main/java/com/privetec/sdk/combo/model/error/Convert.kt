package com.privetec.sdk.combo.model.error

import com.privetec.sdk.combo.model.error.cause.base.BaseCause

/**
 * Function form of InternalError.convert.
 */
fun <T : BaseCause> convert(error: InternalError, clazz: Class<T>): T? = error.convert(clazz)
