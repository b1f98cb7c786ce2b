package com.privetec.sdk.combo.model.errortracking

/**
 * Severity of a tracked event or breadcrumb.
 */
enum class EventLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    FATAL,
}
