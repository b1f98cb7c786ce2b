package com.privetec.sdk.combo.utils

/**
 * The modules and their versions, e.g. "(privetec_account 1.0.0, privetec_store 1.0.0)".
 */
val versionedModuleNames: String
    get() = getVersionedModuleNames()
