/*
 * Adapts the account SDK's interfaces by handing each account operation to the AccountApi
 * singleton. onCreate registers with the Bus and starts AccountApi and QuickLoginManager. setup
 * then waits on a channel until quick login reports it has finished, and only then posts setup
 * success and sets up CaptchaManager. A Bus subscription clears stored login info by external id
 * until onDestroy unregisters.
 */
package com.privetec.sdk.seayooaccount

import android.app.Activity
import android.os.Bundle
import com.privetec.sdk.combo.interfaces.IIdP
import com.privetec.sdk.combo.interfaces.ILifeCycle
import com.privetec.sdk.combo.interfaces.IPrivetecAccount
import com.privetec.sdk.combo.interfaces.IdPParameters
import com.privetec.sdk.combo.model.DeleteLoginInfoMessage
import com.privetec.sdk.combo.model.Feature
import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.setupSuccess
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.SharePreferenceUtils
import com.privetec.sdk.seayooaccount.manager.QuickLoginManager
import com.privetec.sdk.seayooaccount.network.HttpProxy
import com.privetec.sdk.seayooaccount.support.AccountApi
import com.privetec.sdk.seayooaccount.support.CaptchaManager
import com.privetec.sdk.seayooaccount.support.getLastPrivetecAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PrivetecAccount: IPrivetecAccount, IIdP, ILifeCycle {

    private val tag = "PrivetecAccount#"

    // Signals setup that quick login initialization has finished
    private val quickLoginInitChannel = Channel<Unit>(Channel.CONFLATED)

    /**
     * The channel is conflated, so a signal sent here before setup starts waiting is kept and not
     * lost.
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // Registering lets onDeleteLoginInfo receive messages; it stays paired with the unregister
        // in onDestroy.
        Bus.register(this)
        AccountApi.getInstance().init(activity)
        QuickLoginManager.init(activity) {
            LogUtils.i(tag, "quick login init complete")
            quickLoginInitChannel.trySend(Unit)
        }
    }

    override fun setup(activity: Activity, idPParameters: IdPParameters) {
        HttpProxy.init(idPParameters.gameId)

        AccountApi.getInstance().setAccountListener(PrivetecListener())

        // The coroutine suspends in receive, so if the quick login init callback never fires,
        // setupSuccess is never posted. The Main dispatcher runs the Bus post and captcha setup on
        // the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            quickLoginInitChannel.receive()
            Bus.setupSuccess()
            CaptchaManager.setup(activity)
        }
    }

    override fun login(activity: Activity) {
        AccountApi.getInstance().login(activity)
    }

    override fun switchAccount(activity: Activity) {
        AccountApi.getInstance().switch(activity)
    }

    override fun logout(activity: Activity) {
        AccountApi.getInstance().logout(activity)
    }

    override fun getUserId(): String? {
        // Returns null when there is no cached account or it has no user.
        return AccountApi.getInstance().cacheCurAccount?.user?.userId
    }

    override fun manageAccount(activity: Activity) {
        // Passing null opens the token web view without a page key, while changePassword and
        // deleteAccount pass their own keys.
        AccountApi.getInstance().openLoginWithTokenWebView(activity, null)
    }

    override fun changePassword(activity: Activity) {
        AccountApi.getInstance().openLoginWithTokenWebView(activity, "change_password")
    }

    override fun deleteAccount(activity: Activity) {
        AccountApi.getInstance().openLoginWithTokenWebView(activity, "delete_account")
    }

    override fun contactSupport(activity: Activity) {
        AccountApi.getInstance().openContactSupportWebView(activity)
    }

    private fun getPrivetecAccountDisableSDKApi(): Boolean {
        return GlobalParameters.getBooleanValue("privetec_account_disable_sdk_api")
    }

    /**
     * For example, PRIVETEC_ACCOUNT is available unless the global flag is true, and features not
     * listed here report false.
     */
    override fun isFeatureAvailable(feature: Feature): Boolean {
        return when(feature) {
            Feature.PRIVETEC_ACCOUNT -> !getPrivetecAccountDisableSDKApi()
            Feature.CONTACT_SUPPORT -> AccountApi.getInstance().isSupportContact()
            else -> false
        }
    }
    override fun linkAccount(credential: Credential) {
        AccountApi.getInstance().linkAccount(credential)
    }
    override fun getLastCredential(): Credential? {
        return SharePreferenceUtils.getLastPrivetecAccount()
    }

    override fun getVersion(): String {
        return "1.22.0"
    }

    /**
     * MAIN thread mode delivers the message on the main thread, and only while this object is
     * registered on the Bus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteLoginInfo(message: DeleteLoginInfoMessage){
        LogUtils.d({tag}, { "onDeleteLoginInfo: $message" })
        AccountApi.getInstance().onDeleteLoginInfoById(message.externalId)
    }

    override fun onDestroy(activity: Activity) {
        Bus.unregister(this)
    }
}
