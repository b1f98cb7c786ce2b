/*
 * Keeps a local SQLite table of accounts keyed by user id, each row holding the token, the mobile
 * and the time it was last saved. Every public call goes through use, which switches to the IO
 * dispatcher, opens a helper for that call alone and closes it afterwards. If no application
 * context is available or any exception is thrown, use returns the default it was given.
 * saveOrUpdate writes a row stamped with the current time. query reads rows ordered by that time,
 * newest first; getLastLoggedInAccount limits it to one row and loadAll leaves it unlimited.
 */
package com.privetec.sdk.seayooaccount.utils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.core.utils.printStackTrace
import com.privetec.sdk.seayooaccount.entity.AccountInfo
import com.privetec.sdk.seayooaccount.entity.HistoryAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The accounts that logged in on this device, each with the token that logs it in again, newest
 * first. Every call opens the database for that call only and runs on the IO dispatcher.
 */
internal class HistoryAccountDB {

    /**
     * Creates the single table on first open. Because user_id is the primary key, the table holds
     * at most one row per account.
     */
    private class Helper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE ($COL_USER_ID TEXT PRIMARY KEY, $COL_TOKEN TEXT NOT NULL, " +
                        "$COL_MOBILE TEXT, $COL_LAST_LOGIN_TIME INTEGER NOT NULL)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    /**
     * A missing context and a thrown exception both return default, so callers cannot tell a
     * failure from an empty result: query gives an empty list and saveOrUpdate gives null.
     * Helper(context).use closes the helper, and with it the database, once block returns, so
     * block must finish all its database work before returning.
     */
    private suspend fun <T> use(default: T, block: (SQLiteDatabase) -> T): T = withContext(Dispatchers.IO) {
        val context = ApplicationContextProvider.autoContext ?: return@withContext default
        try {
            Helper(context).use { block(it.writableDatabase) }
        } catch (e: Exception) {
            printStackTrace { e }
            default
        }
    }

    /**
     * Stores the account (or refreshes its token and mobile) as the newest login; returns the
     * stored row, or null when it could not be stored.
     */
    suspend fun saveOrUpdate(user: AccountInfo): HistoryAccount? {
        // A blank id or token rejects the save before any database work is done.
        if (user.userId.isBlank() || user.token.isBlank()) return null
        // The timestamp taken here orders the rows in query, so the account saved most recently
        // becomes the one getLastLoggedInAccount returns.
        val account = HistoryAccount(user.userId, user.token, user.mobile, System.currentTimeMillis())
        return use(null) { db ->
            val values = ContentValues().apply {
                put(COL_USER_ID, account.userId)
                put(COL_TOKEN, account.token)
                put(COL_MOBILE, account.mobile)
                put(COL_LAST_LOGIN_TIME, account.lastLoginTime)
            }
            // CONFLICT_REPLACE on the user_id key replaces an existing row for the same account
            // instead of adding a second one. A repeat login therefore only moves the account to
            // the front, with its new token and mobile.
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            account
        }
    }

    /**
     * Limit "1" on the newest-first order returns only the latest login; an empty table gives null
     * through firstOrNull.
     */
    suspend fun getLastLoggedInAccount(): HistoryAccount? = query(limit = "1").firstOrNull()

    suspend fun loadAll(): MutableList<HistoryAccount> = query(limit = null)

    /**
     * Deleting a user id that has no row changes nothing, and any error is swallowed by use.
     */
    suspend fun deleteInfoByUserId(userId: String) {
        use(Unit) { db -> db.delete(TABLE, "$COL_USER_ID = ?", arrayOf(userId)) }
    }

    /**
     * The order of columns in the projection fixes the cursor indexes 0 to 3 read below, so
     * changing one requires changing the other.
     */
    private suspend fun query(limit: String?): MutableList<HistoryAccount> = use(mutableListOf()) { db ->
        db.query(
            TABLE, arrayOf(COL_USER_ID, COL_TOKEN, COL_MOBILE, COL_LAST_LOGIN_TIME),
            null, null, null, null, "$COL_LAST_LOGIN_TIME DESC", limit
        ).use { cursor ->
            val list = mutableListOf<HistoryAccount>()
            while (cursor.moveToNext()) {
                list.add(
                    HistoryAccount(
                        userId = cursor.getString(0),
                        token = cursor.getString(1),
                        mobile = cursor.getString(2),
                        lastLoginTime = cursor.getLong(3),
                    )
                )
            }
            list
        }
    }

    companion object {
        private const val DB_NAME = "privetec_account_history.db"
        private const val DB_VERSION = 1
        private const val TABLE = "history_account"
        private const val COL_USER_ID = "user_id"
        private const val COL_TOKEN = "token"
        private const val COL_MOBILE = "mobile"
        private const val COL_LAST_LOGIN_TIME = "last_login_time"
    }
}
