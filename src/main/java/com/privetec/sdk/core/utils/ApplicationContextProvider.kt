package com.privetec.sdk.core.utils

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * Declared in the manifest, so Android creates it at process start, before Application.onCreate,
 * and it keeps the application context for code that has none at hand.
 */
class ApplicationContextProvider : ContentProvider() {

    companion object {
        /**
         * 自动获取的 application context, null until the provider is created.
         */
        var autoContext: Context? = null
            private set
    }

    override fun onCreate(): Boolean {
        autoContext = context?.applicationContext
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0
}
