/*
 * Keeps one process-wide loading dialog for a weakly held activity and shows it on the main thread
 * after an optional delay. `show` does nothing until `setup` has stored an activity that is still
 * alive. `dismiss` cancels a pending delayed show as well as hiding a visible dialog. `destroy`
 * clears all state.
 */
package com.privetec.sdk.seayoostore.utils

import android.app.Activity
import com.privetec.sdk.combo.view.LoadingDialog
import com.privetec.sdk.core.utils.safelyShow
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object PrivetecStoreLoadingDialogUtil {

    private var activityReference: WeakReference<Activity>? = null

    private var loadingDialog: LoadingDialog? = null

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
     * Returns null when no activity was set up or the activity has been collected; a finishing or
     * destroyed activity also gets no dialog.
     */
    fun show(delayTime: Long = 0) = activityReference?.get()?.let { activity ->
        if (!activity.isFinishing && !activity.isDestroyed) {
            if (loadingDialog == null) loadingDialog = LoadingDialog(activity)
            if (loadingDialog?.isShowing == false) {
                // Cancelling the earlier job makes a repeated call restart the delay instead of
                // queuing a second show.
                showJob?.cancel()
                showJob = CoroutineScope(Dispatchers.Main).launch {
                    delay(delayTime)
                    loadingDialog?.safelyShow()
                }
            }
        }
    }

    fun dismiss() {
        // Cancelling first stops a delayed show from popping up after dismiss has run.
        showJob?.cancel()
        showJob = null
        if (loadingDialog?.isShowing == true) loadingDialog?.dismiss()
    }
}
