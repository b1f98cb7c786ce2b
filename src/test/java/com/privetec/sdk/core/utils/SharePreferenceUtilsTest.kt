/*
 * Checks SharePreferenceUtils in two modes. Without a context it writes to the default file
 * through ApplicationContextProvider's application; with an explicit context it uses a named file.
 * Each test reads back through the platform's getSharedPreferences on the same application, so a
 * value written under the wrong file name or key is not found.
 */
package com.privetec.sdk.core.utils

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharePreferenceUtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startProvider() {
        // Android creates the manifest's providers at process start; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(ApplicationContextProvider::class.java, "com.privetec.sdk.combosdk.context")
        // The default file's SharedPreferences stays cached for the process; drop one an earlier test's application left.
        SharePreferenceUtils::class.java.getDeclaredField("sp").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun writesWithoutAContextThroughTheProvidersApplicationContext() {
        SharePreferenceUtils.putStringSync("game_eula_date", "2024-05-01")

        val stored = app.getSharedPreferences(SDK_DEFAULT_SP_FILE_NAME, Context.MODE_PRIVATE)
        assertEquals("2024-05-01", stored.getString("game_eula_date", null))
        assertEquals("2024-05-01", SharePreferenceUtils.getString("game_eula_date", ""))
    }

    @Test
    fun namedFileRoundTripsTypedValuesAndRemoves() {
        // The Long is above the Int maximum of 2147483647, so it only round-trips if puts stores
        // it as a Long.
        SharePreferenceUtils.puts(app, "privetec_account", "n" to 3, "on" to true, "s" to "x", "big" to 5_000_000_000L)
        SharePreferenceUtils.remove("s", "privetec_account", app)

        val stored = app.getSharedPreferences("privetec_account", Context.MODE_PRIVATE)
        assertEquals(3, stored.getInt("n", 0))
        assertEquals(5_000_000_000L, SharePreferenceUtils.getLong("big", 0L, app, "privetec_account"))
        assertEquals(true, SharePreferenceUtils.getBoolean("on", false, app, "privetec_account"))
        // contains being false shows that remove reached the named file, not the default one.
        assertFalse(SharePreferenceUtils.contains("s", "privetec_account", app))
    }
}
