/*
 * Holds one shared loading dialog tied to a weakly referenced activity and shows it after an
 * optional delay on the main thread. setup must run before show, because show does nothing without
 * a live activity; dismiss and destroy cancel any pending delayed show.
 */
package com.privetec.sdk.combo.utils

import android.app.Activity
import com.privetec.sdk.combo.view.LoadingDialog
import com.privetec.sdk.core.utils.safelyShow
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object LoadingDialogUtil {
    private var loadingDialog: LoadingDialog? = null
    private var activityReference: WeakReference<Activity>? = null
    private var showJob: Job? = null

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
     * Does nothing when no activity is set or it was collected. Any earlier pending show is
     * cancelled, so only the latest delay applies.
     */
    fun show(delayTime: Long = 0) = activityReference?.get()?.let { activity ->
        if (!activity.isFinishing && !activity.isDestroyed) {
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog(activity)
            }
            loadingDialog?.let {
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

    fun dismiss() {
        // Cancelling here stops a show that is still waiting on its delay from appearing after
        // dismiss was called.
        showJob?.cancel()
        showJob = null
        loadingDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }
}
