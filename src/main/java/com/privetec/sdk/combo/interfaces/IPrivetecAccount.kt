package com.privetec.sdk.combo.interfaces

import android.app.Activity

/**
 * The account pages of the privetec_account module.
 */
interface IPrivetecAccount {
    fun getUserId(): String?

    fun manageAccount(activity: Activity)

    fun changePassword(activity: Activity)

    fun deleteAccount(activity: Activity)
}
