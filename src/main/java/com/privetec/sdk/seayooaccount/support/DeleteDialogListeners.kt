package com.privetec.sdk.seayooaccount.support

import android.app.Activity
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.startWebContentActivity
import com.privetec.sdk.combo.view.AlertDialog

/**
 * "Switch account" of the account-being-deleted dialog.
 */
internal class DeleteDialogLeftListener(
    private val accountApi: AccountApi,
    private val activity: Activity,
) : AlertDialog.AlertDialogLeftListener {
    override fun onLeftClickListener() {
        accountApi.switch(activity)
    }
}

/**
 * "Open account website" of the account-being-deleted dialog, where the deletion can be undone.
 */
internal class DeleteDialogRightListener(private val activity: Activity) : AlertDialog.AlertDialogRightListener {
    override fun onRightClickListener() {
        activity.startWebContentActivity(GlobalParameters.getStringValue("privetec_account_website_url"))
    }
}
