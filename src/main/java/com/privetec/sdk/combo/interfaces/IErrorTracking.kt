/*
 * Setup takes a Context, and the setters hand over the user, tags and other scope data. The two
 * capture calls send either a message with an EventLevel or a Throwable, each with an EventScope
 * that may be null.
 */
package com.privetec.sdk.combo.interfaces

import android.content.Context
import com.privetec.sdk.combo.model.errortracking.EventBreadcrumb
import com.privetec.sdk.combo.model.errortracking.EventLevel
import com.privetec.sdk.combo.model.errortracking.EventScope

/**
 * An error tracking module.
 */
interface IErrorTracking {
    fun setup(context: Context)

    fun setUser(id: String, extra: Map<String, String> = emptyMap())

    fun setTags(tagMap: Map<String, String>)

    fun setBreadcrumbs(breadcrumbs: List<EventBreadcrumb>)

    fun setContexts(contextMap: Map<String, Any>)

    fun setExtra(extra: Map<String, String>)

    fun setFingerprint(fingerprint: List<String>)

    fun captureMessage(message: String, eventLevel: EventLevel, eventScope: EventScope?)

    fun captureException(throwable: Throwable, eventScope: EventScope?)
}
