package com.privetec.sdk.combo.model.errortracking

/**
 * A step recorded before an event, sent with the next tracked event.
 */
data class EventBreadcrumb(
    val message: String?,
    val category: String?,
    val level: EventLevel,
    var extra: Map<String, Any>? = null,
)
