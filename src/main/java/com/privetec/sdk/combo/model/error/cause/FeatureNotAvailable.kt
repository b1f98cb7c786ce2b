package com.privetec.sdk.combo.model.error.cause

import com.privetec.sdk.combo.model.error.cause.base.BaseCause

/**
 * No loaded module offers the requested feature.
 */
class FeatureNotAvailable : BaseCause() {
    override val description: String get() = "Feature not available"
}
