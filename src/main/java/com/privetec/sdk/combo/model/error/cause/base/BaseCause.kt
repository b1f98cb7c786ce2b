package com.privetec.sdk.combo.model.error.cause.base

/**
 * The reason an InternalError happened. Each cause names itself with a short error code and a
 * description that can be shown to the user.
 */
abstract class BaseCause : Throwable() {
    /**
     * Short code of this cause, e.g. "network_error" for NetWorkError.
     */
    open val error: String
        get() = javaClass.simpleName.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()

    /**
     * Readable text of this cause.
     */
    open val description: String get() = ""

    override val message: String? get() = description

    override fun toString(): String {
        return "${javaClass.simpleName}(error = $error, description = $description, cause = $cause)"
    }
}
