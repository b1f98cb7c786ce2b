package com.privetec.sdk.seayooaccount.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.navigation.fragment.NavHostFragment
import com.privetec.sdk.core.utils.startSafeActivity
import com.privetec.sdk.core.view.BaseActivity
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.support.AccountApi
import com.privetec.sdk.seayooaccount.support.CaptchaManager
import com.privetec.sdk.seayooaccount.utils.PrivetecAccountLoadingDialogUtil

/**
 * Hosts the account pages (login, history, real-name, device grant, link) in one navigation graph;
 * the companion's starters pick the first page.
 */
class PrivetecAccountActivity : BaseActivity() {

    private val touchAwareFragments = mutableListOf<TouchAwareFragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The pages keep the game's orientation.
        requestedOrientation = AccountApi.instance.gameActivityScreenOrientation
        PrivetecAccountLoadingDialogUtil.setup(this)
        // The captcha page is shown in a WebView that must exist before the first captcha.
        CaptchaManager.initWebView(this)
        setContentView(R.layout.privetec_account_activity)
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.privetec_account_nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController
        val graph = navController.navInflater.inflate(R.navigation.privetec_account_nav_graph)
        graph.startDestination = intent.getIntExtra(EXTRA_START, R.id.privetec_account_token_login_fragment)
        navController.setGraph(graph, intent.getBundleExtra(EXTRA_ARGS))
    }

    internal fun registerFragment(fragment: TouchAwareFragment) {
        if (fragment !in touchAwareFragments) touchAwareFragments.add(fragment)
    }

    internal fun unregisterFragment(fragment: TouchAwareFragment) {
        touchAwareFragments.remove(fragment)
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        touchAwareFragments.toList().forEach { it.onUserInteraction() }
    }

    /** Whether these pages link an identity to an account rather than log in. */
    internal val isLink: Boolean
        get() = intent.getIntExtra(EXTRA_START, 0) == R.id.privetec_account_link_fragment

    /**
     * Back is consumed: the pages are left through their own back and close buttons, which tell
     * the game how the login ended.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) return true
        return super.onKeyUp(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        touchAwareFragments.clear()
        PrivetecAccountLoadingDialogUtil.destroy()
    }

    companion object {
        private const val EXTRA_START = "privetec_account_start_destination"
        private const val EXTRA_ARGS = "privetec_account_start_args"

        /** The SMS-code/password page; hideBack hides its back button. */
        fun login(activity: Activity, hideBack: Boolean) {
            start(activity, R.id.privetec_account_login_fragment, Bundle().apply { putBoolean("back_hide", hideBack) })
        }

        /** The page of the remembered accounts. */
        fun switch(activity: Activity) {
            start(activity, R.id.privetec_account_token_login_fragment, null)
        }

        fun realName(context: Context) {
            start(context, R.id.privetec_account_real_name_fragment, null)
        }

        fun link(activity: Activity) {
            start(activity, R.id.privetec_account_link_fragment, null)
        }

        private fun start(context: Context, destination: Int, args: Bundle?) {
            val intent = Intent(context, PrivetecAccountActivity::class.java)
                .putExtra(EXTRA_START, destination)
            args?.let { intent.putExtra(EXTRA_ARGS, it) }
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startSafeActivity(intent)
            (context as? Activity)?.overridePendingTransition(0, 0)
        }
    }
}
