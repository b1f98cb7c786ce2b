/*
 * Handles a failed parameter fetch: it records the error, marks init as failed, reports setup
 * failure, fails every parked call and drops the queued api actions.
 */
package com.privetec.sdk.combo

import com.privetec.sdk.combo.manager.ErrorTrackingManager
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.NetWorkError
import com.privetec.sdk.combo.model.error.matched
import com.privetec.sdk.core.utils.ToastUtils

object ParametersFailAction : (InternalError) -> Unit {
    override fun invoke(error: InternalError) {
        ErrorTrackingManager.captureException(error)
        // Status is set before the queues drain, so a call made from a failure callback sees
        // INIT_FAILURE and starts a new fetch instead of only enqueuing.
        Combo.initStatus = Combo.InitStatus.INIT_FAILURE
        if (error.matched(NetWorkError::class.java)) {
            ToastUtils.showLong(error.errorMsg)
        }
        Callback.onSetupFail(error)
        Combo.callbackQueue.executeAll()
        Combo.methodQueue.removeAll()
    }
}
