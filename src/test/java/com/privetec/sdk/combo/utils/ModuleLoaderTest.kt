/*
 * Checks that ModuleLoader.initModuleList skips names it cannot load instead of failing. Of three
 * names, only the one whose module is in the test build gets loaded, and onFail is never called.
 * That module appears in the error-tracking map but not in the IdP map.
 */
package com.privetec.sdk.combo.utils

import com.privetec.sdk.combo.model.Module
import com.privetec.sdk.combo.model.error.InternalError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleLoaderTest {

    @Test
    fun modulesNotInTheBuildAreSkipped() {
        // The callback must run before initModuleList returns; otherwise assertNotNull fails.
        var loaded: ModuleLoader.LoadedModules? = null
        val errors = mutableListOf<InternalError>()

        // sentry is in the build, xiaomi is not, and "nothing" is no module at all.
        ModuleLoader.initModuleList(listOf("xiaomi", "sentry", "nothing"), object : ModuleLoader.LoadModulesCallback {
            override fun onLoaded(loadedModules: ModuleLoader.LoadedModules) {
                loaded = loadedModules
            }

            override fun onFail(error: InternalError) {
                errors.add(error)
            }
        })

        assertNotNull(loaded)
        // toList also compares order and size, so exactly one key is allowed.
        assertEquals(listOf(Module.SENTRY), loaded!!.modules.keys.toList())
        assertEquals(listOf(Module.SENTRY), loaded!!.errorTrackingMap.keys.toList())
        assertTrue(loaded!!.idPMap.isEmpty())
        assertTrue(errors.isEmpty())
    }
}
