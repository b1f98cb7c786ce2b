/*
 * Keeps one shared loading dialog for the account screens and holds its activity through a weak
 * reference, so that activity can still be collected. setup must run before show, because show
 * does nothing while no activity is held. show starts a delayed display on the main thread,
 * dismiss cancels a display that is still pending and hides a visible one, and destroy clears all
 * the state.
 */
package com.privetec.sdk.seayooaccount.utils

import android.app.Activity

import com.privetec.sdk.combo.view.LoadingDialog
import com.privetec.sdk.core.utils.safelyShow

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 账户登录相关loadingDialog封装
 */
internal object PrivetecAccountLoadingDialogUtil {
    private var loadingDialog: LoadingDialog? = null
    private var showJob: Job? = null
    private var activityReference: WeakReference<Activity>? = null

    fun setup(activity: Activity) {
        activityReference = WeakReference(activity)
        loadingDialog = LoadingDialog(activity)
    }

    fun destroy() {
        dismiss()
        showJob?.cancel()
        showJob = null
        loadingDialog = null
        activityReference = null
    }

    /**
     * Returns null when no live activity is held. A new call replaces a display that is still
     * pending, so for calls with delays of 500 and then 0, only the second one shows the dialog.
     */
    fun show(delayTime: Long = 0): Unit? {
        return activityReference?.get()?.let { activity ->
            if (!activity.isFinishing && !activity.isDestroyed) {
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog(activity)
                }
                loadingDialog?.also {
                    // Nothing new is scheduled while the dialog is already visible, so repeated
                    // calls never stack up displays.
                    if (!it.isShowing) {
                        showJob?.cancel()
                        showJob = CoroutineScope(Dispatchers.Main).launch {
                            delay(delayTime)
                            loadingDialog?.safelyShow()
                        }
                    }
                }
            }
        }
    }

    /**
     * The job is cancelled first, so a display that is still pending cannot pop up after dismiss
     * has returned.
     */
    fun dismiss() {
        showJob?.cancel()
        showJob = null
        loadingDialog?.also {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }
}
