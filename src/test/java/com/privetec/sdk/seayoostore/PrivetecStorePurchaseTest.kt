/*
 * Tests drive one purchase end to end through the store's own screens. Each test calls
 * openCashier, which starts a StubBackend, sets the SDK up against it, creates an order token,
 * calls Combo.purchase and builds the PrivetecStoreActivity whose start that call recorded. The
 * test then clicks views in that activity. The SDK reports through the shared listener into
 * paidOrderId or failure, and waitUntil polls those fields. openCashier must come first in every
 * test, because it creates the backend that tearDown stops; two tests also reach private static
 * state of the store by reflection.
 */
package com.privetec.sdk.seayoostore

import android.app.Dialog
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.privetec.sdk.ComboSDKApplication
import com.privetec.sdk.ComboSDKMainActivity
import com.privetec.sdk.combo.Combo
import com.privetec.sdk.combo.PurchaseListener
import com.privetec.sdk.combo.SetupListener
import com.privetec.sdk.combo.model.SetupOptions
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.UserCancelled
import com.privetec.sdk.combo.model.error.cause.operation.StoreError
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.core.utils.UIUtils
import com.privetec.sdk.seayoostore.utils.PrivetecStoreLoadingDialogUtil
import com.privetec.sdk.seayoostore.view.PrivetecStoreActivity
import com.privetec.stub.backend.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * A purchase through Combo.purchase against the stand-in backend, paid in the store's screens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ComboSDKApplication::class)
class PrivetecStorePurchaseTest {

    /**
     * Set only by openCashier, so tearDown stops just the backend that a test started; it stays
     * null for a test that never opened a cashier.
     */
    private var backend: StubBackend? = null
    /**
     * Stays null until the SDK reports success; tests poll it, or failure, through waitUntil.
     */
    private var paidOrderId: String? = null
    private var failure: InternalError? = null

    /**
     * JUnit builds a new test instance per test, so each test gets its own listener and its
     * results never carry over.
     */
    private val listener = object : PurchaseListener {
        override fun onPurchaseSuccess(orderId: String) {
            paidOrderId = orderId
        }

        override fun onPurchaseFail(error: InternalError) {
            failure = error
        }
    }

    @After
    fun tearDown() {
        backend?.stop()
    }

    /**
     * Runs queued main-looper tasks between checks so SDK callbacks posted there are delivered,
     * and sleeps in real time so background calls to the backend can progress. It fails with
     * "timed out" once 15,000 ms pass without the condition holding; for example, a condition that
     * turns true on the third check returns after about 30 ms.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Sets the SDK up against a fresh stand-in backend, buys 60 gems and returns the cashier. */
    private fun openCashier(paymentMethods: String? = null, beforePurchase: (StubBackend, String) -> Unit = { _, _ -> }): PrivetecStoreActivity {
        // Without paymentMethods the default settings file is used as is. Otherwise a temporary
        // copy replaces the whole payment_methods array; for example "[]" yields an order with no
        // method. The regex stops at the first ']', so the default array must contain no nested
        // brackets.
        val settings = StubBackend.defaultSettingsFile().let { file ->
            if (paymentMethods == null) file else File.createTempFile("backend-settings", ".json").apply {
                deleteOnExit()
                writeText(file.readText().replace(Regex("\"payment_methods\": \\[[^]]*]"), "\"payment_methods\": $paymentMethods"))
            }
        }
        // Storing the backend in the field before any assertion runs means tearDown still stops it
        // if setup later fails.
        val backend = StubBackend(settings).start().also { backend = it }
        // Android creates the manifest's providers at process start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(ApplicationContextProvider::class.java, "com.privetec.sdk.combosdk.context")
        val game = Robolectric.buildActivity(ComboSDKMainActivity::class.java).setup().get()
        var ready = false
        var setupError: InternalError? = null
        // The SDK's objects outlive a test while the clock starts again: forget the last click, or this setup would
        // count as a double click of the previous test's.
        UIUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(UIUtils, 0L)
        // Setup answers asynchronously; the wait below ends on either callback, and the assertion
        // rejects an error.
        Combo.setup(game, SetupOptions(backend.gameId, backend.publishableKey, backend.baseUrl), object : SetupListener {
            override fun onSetupSuccess(distro: String, gameId: String, version: String, thinkingDataSuperProperties: Map<String, Any>) {
                ready = true
            }

            override fun onSetupFail(error: InternalError) {
                setupError = error
            }
        })
        waitUntil { ready || setupError != null }
        assertNull(setupError)
        // The token exists before purchase so that beforePurchase can change its server state, as
        // the paid-order test does.
        val orderToken = backend.createOrderToken("gems_60")
        beforePurchase(backend, orderToken)
        Combo.purchase(game, orderToken, listener)
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // A successful purchase call shows up as a started store activity, not as a callback; the
        // wait also ends early on a failure, which the next assertion then rejects.
        waitUntil { application.peekNextStartedActivity() != null || failure != null }
        assertNull(failure)
        val intent = application.nextStartedActivity
        assertEquals(PrivetecStoreActivity::class.java.name, intent.component?.className)
        // Robolectric only records started activities, so the test builds the store from the
        // recorded intent to give it the same extras.
        return Robolectric.buildActivity(PrivetecStoreActivity::class.java, intent).setup().get()
    }

    /**
     * Idling first runs setup work still queued on the main looper, so the view is ready before
     * the click.
     */
    private fun PrivetecStoreActivity.click(id: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        findViewById<View>(id).performClick()
    }

    /**
     * Confirming a sandbox payment for an order the backend has not marked paid must end in a
     * StoreError. That error carries the code not_paid, the store name and the product id, and the
     * store closes.
     */
    @Test
    fun sandboxPaymentOfAnUnpaidOrderReportsNotPaid() {
        val store = openCashier()
        store.click(R.id.privetec_payment_tv_sandbox)
        store.click(R.id.privetec_payment_tv_confirm)
        waitUntil { failure != null }

        assertNull(paidOrderId)
        val cause = failure!!.baseCause as StoreError
        assertEquals("not_paid", cause.code)
        assertEquals("privetec_store", cause.store)
        assertEquals("gems_60", cause.order?.productId)
        assertTrue(store.isFinishing)
    }

    @Test
    fun sandboxPaymentOfAPaidOrderReportsTheOrderId() {
        // The order is marked paid before Combo.purchase, so the sandbox confirmation finds it
        // paid.
        val store = openCashier { backend, orderToken -> backend.setPaid(orderToken) }
        store.click(R.id.privetec_payment_tv_sandbox)
        store.click(R.id.privetec_payment_tv_confirm)
        waitUntil { paidOrderId != null || failure != null }

        assertNull(failure)
        assertTrue(paidOrderId!!.startsWith("order_"))
        assertTrue(store.isFinishing)
    }

    @Test
    fun closingTheCashierReportsCancel() {
        // The close button alone reports UserCancelled and finishes the store.
        val store = openCashier()
        store.click(R.id.privetec_payment_iv_close)
        waitUntil { failure != null }

        assertTrue(failure!!.baseCause is UserCancelled)
        assertTrue(store.isFinishing)
    }

    @Test
    fun anOrderWithoutPaymentMethodFailsAsUnavailable() {
        // With an empty method list the store fails by itself, without any click, and the message
        // is its unavailable-method string.
        val store = openCashier(paymentMethods = "[]")
        waitUntil { failure != null }

        val cause = failure!!.baseCause as StoreError
        assertEquals(store.getString(R.string.combo_iap_payment_method_unavailable_error), cause.message)
        assertTrue(store.isFinishing)
    }

    @Test
    fun aLoadingShownTwiceWithADelayStaysHiddenAfterDismiss() {
        // Two delayed shows followed by one dismiss; idling 2 s lets both 1000 ms delays pass, and
        // the dialog must still be hidden afterwards.
        openCashier()
        PrivetecStoreLoadingDialogUtil.show(1000)
        PrivetecStoreLoadingDialogUtil.show(1000)
        PrivetecStoreLoadingDialogUtil.dismiss()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        // The dialog is a private field read from the utility object itself.
        val dialog = PrivetecStoreLoadingDialogUtil::class.java.getDeclaredField("loadingDialog")
            .apply { isAccessible = true }.get(PrivetecStoreLoadingDialogUtil) as Dialog
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aStoreRecreatedWithoutItsOrderClosesWithoutSuccess() {
        // Saves state from a freshly built store, then clears the static order and options fields,
        // which get(null) shows are static. The store is recreated from that bundle and must
        // finish without success. The finally block restores both fields so later tests in the
        // same process keep them.
        openCashier()
        val saved = Bundle()
        Robolectric.buildActivity(PrivetecStoreActivity::class.java).setup().saveInstanceState(saved)
        // The system recreates the saved store in a new process, where showCashier never ran.
        val fields = listOf("order", "options").map { PrivetecStoreActivity::class.java.getDeclaredField(it).apply { isAccessible = true } }
        val kept = fields.map { it.get(null) }
        fields.forEach { it.set(null, null) }
        try {
            val recreated = Robolectric.buildActivity(PrivetecStoreActivity::class.java).create(saved)
            shadowOf(Looper.getMainLooper()).idle()

            assertTrue(recreated.get().isFinishing)
            assertNull(paidOrderId)
            recreated.destroy()
        } finally {
            fields.forEachIndexed { i, field -> field.set(null, kept[i]) }
        }
    }
}
