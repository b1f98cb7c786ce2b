/*
 * Robolectric tests of the first two launch screens. EulaActivity, given EULA text through
 * GlobalParameters, must start ComboSDKSplashActivity only after the agree button is clicked.
 * ComboSDKSplashActivity, when the package's launch entry names an activity that doesn't exist,
 * must still call through to its base onCreate and start the game's main activity by its action.
 */
package com.privetec.sdk.api

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import com.privetec.sdk.R
import com.privetec.sdk.combo.parmeters.GlobalParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EulaActivityTest {

    @Test
    fun agreeStartsTheActivityItsMetaDataNames() {
        // The EULA parameters are set before the activity is built, because setup() runs its
        // onCreate.
        GlobalParameters.setParameters(
            mapOf("game_eula_title" to "Terms", "game_eula_content" to "<p>Play fair.</p>", "game_eula_date" to "1"),
        )
        val activity = Robolectric.buildActivity(EulaActivity::class.java).setup().get()

        // Nothing has been started before the click, so the activity checked below can only come
        // from agreeing.
        assertNull(shadowOf(activity).peekNextStartedActivity())

        activity.findViewById<Button>(R.id.btn_agree).performClick()

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ComboSDKSplashActivity::class.java.name, next.component?.className)
    }

    @Test
    fun splashWhoseOrientationLookupFailsStillOpensTheGame() {
        // The launch intent names an activity that the package does not have, so its info can't be read.
        val app = RuntimeEnvironment.getApplication()
        // Registering a resolve result for this MAIN/INFO intent gives the package a launch entry
        // that points at the nonexistent "Missing" activity.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_INFO).setPackage(app.packageName)
        val missing = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app.packageName; name = "Missing" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, missing)

        val created = mutableListOf<Activity>()
        // Records every created activity, so the assertion below shows whether the splash screen
        // reached onActivityCreated, which the base Activity.onCreate dispatches.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { created.add(activity) }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })

        val activity = Robolectric.buildActivity(ComboSDKSplashActivity::class.java).setup().get()
        // Runs any start the splash screen posts to the main looper rather than doing at once.
        shadowOf(Looper.getMainLooper()).idle()

        // Android throws at launch for an activity whose onCreate skipped the base class's.
        assertEquals(listOf(activity), created)
        assertEquals("combo.game.MAIN_ACTIVITY", shadowOf(activity).nextStartedActivity.action)
    }
}
