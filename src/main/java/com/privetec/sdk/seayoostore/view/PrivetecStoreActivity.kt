/*
 * Opens the store's payment screen by holding an order and its purchase options in companion
 * fields, then starting this activity. On creation the activity copies those fields into its
 * StoreViewModel and sets the navigation graph, so the graph's screens work from the same data.
 * The back key is swallowed on both press and release. The loading dialog helper is set up on
 * creation and destroyed with the activity.
 */
package com.privetec.sdk.seayoostore.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent

import androidx.activity.viewModels
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import com.privetec.sdk.combo.model.payment.Order
import com.privetec.sdk.combo.model.payment.PrivetecPurchaseOptions
import com.privetec.sdk.core.utils.printStackTrace
import com.privetec.sdk.core.utils.startSafeActivity
import com.privetec.sdk.core.view.BaseActivity
import com.privetec.sdk.seayoostore.R
import com.privetec.sdk.seayoostore.utils.PrivetecStoreLoadingDialogUtil

class PrivetecStoreActivity : BaseActivity() {

    private lateinit var navHostFragment: NavHostFragment
    private lateinit var navController: NavController
    private val storeViewModel: StoreViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with destroy() in onDestroy, so the helper is tied to this activity's lifetime.
        PrivetecStoreLoadingDialogUtil.setup(this)
        // If the order is unset (the system recreated the store after the process was killed) or
        // setting the graph fails, the activity closes instead of crashing.
        try {
            init()
            showCashier()
        } catch (e: Exception) {
            printStackTrace { e }
            finish()
        }
    }

    /**
     * 初始化Navigation
     */
    private fun init() {
        setContentView(R.layout.privetec_store_activity)
        navHostFragment =
            supportFragmentManager.findFragmentById(R.id.privetec_store_nav_host_fragment) as NavHostFragment
        navController = navHostFragment.navController
        // The static values are copied into the activity-scoped view model before showCashier sets
        // the graph, so fragments that read that view model see them as soon as they are created.
        storeViewModel.order = order
        storeViewModel.options = options
    }

    private fun showCashier() {
        navController.setGraph(R.navigation.privetec_store_pay_nav_graph, null)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consuming both the press and the release keeps the default back handling from ever
        // running, so the screen stays open until the store's own screens close it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        PrivetecStoreLoadingDialogUtil.destroy()
    }

    companion object {
        /**
         * Shared by every instance: a second showCashier call replaces the values, and an activity
         * that has not yet read them will use the newer ones.
         */
        lateinit var order: Order
        lateinit var options: PrivetecPurchaseOptions

        /**
         * 打开收银台
         */
        fun showCashier(
            context: Context,
            order: Order,
            privetecPurchaseOptions: PrivetecPurchaseOptions,
        ) {
            // Both fields are set before the activity starts, because onCreate reads them and
            // nothing is passed in the Intent.
            this.order = order
            this.options = privetecPurchaseOptions
            startSafeActivity(context, Intent(context, PrivetecStoreActivity::class.java))
        }
    }

}
