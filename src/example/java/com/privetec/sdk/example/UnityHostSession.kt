package com.privetec.sdk.example

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.privetec.sdk.ComboSDKAndroidWrapper
import com.privetec.sdk.ComboSDKMainActivity
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.stub.backend.StubBackend
import com.unity3d.player.UnityPlayer
import java.io.BufferedReader
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Plays the Unity side of a game: the app (its Application, then ComboSDKMainActivity as
 * UnityPlayer.currentActivity) runs under Robolectric against the stand-in backend, and each input
 * line is one call as Unity makes it on ComboSDKAndroidWrapper, e.g. `Setup {...}`, `Login`,
 * `Share ImageShareOptions {...}`, `GetLoginInfo`. "{base}", "{gameId}" and "{publishableKey}" in
 * a line become the stand-in backend's values, "{smsCode}" the last login code it sent and
 * "{orderToken:<productId>}" an order token for that product, as the game's server would make it. Also: `screen`, `tap <id-name>`,
 * `type <id-name> <text>`, `back`. Lines starting with # are skipped.
 *
 * Input: the file named by the system property combo.example.input, else standard input.
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [PageLoadingWebView::class])
class UnityHostSession {

    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private var toastsSeen = 0
    private lateinit var backend: StubBackend

    @Test
    fun run() {
        // Android creates the manifest's content providers at process start; Robolectric does not.
        Robolectric.setupContentProvider(ApplicationContextProvider::class.java, "com.privetec.sdk.combosdk.context")
        // A device's display has at least one mode; Robolectric's has none.
        org.robolectric.shadows.ShadowDisplayManager.setSupportedModes(
            android.view.Display.DEFAULT_DISPLAY, android.view.Display.Mode(1, 1080, 1920, 60f),
        )
        backend = StubBackend().start()
        launch(Intent(RuntimeEnvironment.getApplication(), ComboSDKMainActivity::class.java))
        settle()
        val input = System.getProperty("combo.example.input")?.takeIf { it.isNotEmpty() }
            ?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        input.use { play(it) }
        backend.stop()
    }

    private fun play(reader: BufferedReader) {
        reader.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { raw ->
            val line = raw.replace("{base}", backend.baseUrl).replace("{gameId}", backend.gameId)
                .replace("{publishableKey}", backend.publishableKey).replace("{smsCode}", backend.lastSmsCode.orEmpty())
                .replace(Regex("\\{orderToken:([^}]*)\\}")) { backend.createOrderToken(it.groupValues[1]) }
            println("> $raw")
            try {
                command(line)
            } catch (e: Throwable) {
                val cause = if (e is InvocationTargetException) e.targetException else e
                println("!! ${cause.javaClass.simpleName}: ${cause.message}")
            }
            settle()
        }
    }

    private fun command(line: String) {
        val name = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (name) {
            "screen" -> screen()
            "tap" -> find(rest)?.performClick()
            "type" -> (find(rest.substringBefore(' ')) as? EditText)?.setText(rest.substringAfter(' ', ""))
                ?: println("!! no text field ${rest.substringBefore(' ')}")
            "back" -> back()
            else -> callWrapper(name, rest)
        }
    }

    /** Calls the wrapper's static method of that name; a second argument is the line's remainder. */
    private fun callWrapper(name: String, rest: String) {
        val method: Method = ComboSDKAndroidWrapper::class.java.methods.firstOrNull {
            it.name == name && Modifier.isStatic(it.modifiers)
        } ?: run {
            println("!! unknown command $name")
            return
        }
        val args: List<String?> = when (method.parameterCount) {
            0 -> emptyList()
            1 -> listOf(rest.ifEmpty { null })
            else -> listOf(rest.substringBefore(' '), rest.substringAfter(' ', "").ifEmpty { null })
        }
        val values = method.parameterTypes.zip(args).map { (type, arg) ->
            when (type) {
                Int::class.javaPrimitiveType -> arg!!.toInt()
                Boolean::class.javaPrimitiveType -> arg!!.toBoolean()
                else -> arg
            }
        }
        val result = method.invoke(null, *values.toTypedArray())
        if (method.returnType != Void.TYPE) {
            println("=> $result")
        }
    }

    /**
     * Runs the main looper, with its clock following real time, until it has been quiet for
     * 1.5 s (background requests answer within that) or 20 s have passed; between rounds it
     * starts the activities the app asked for and ends the finished ones.
     */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 20_000
        var quiet = 0
        while (quiet < 30 && System.currentTimeMillis() < deadline) {
            val busy = !looper.isIdle || looper.nextScheduledTaskTime.let { it != Duration.ZERO && it.toMillis() - now() < 1000 }
            looper.idleFor(Duration.ofMillis(50))
            val changed = startRequestedActivities() or endFinishedActivities()
            Thread.sleep(50)
            quiet = if (busy || changed) 0 else quiet + 1
        }
        printToasts()
    }

    private fun now() = android.os.SystemClock.uptimeMillis()

    private fun startRequestedActivities(): Boolean {
        var started = false
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            launch(intent)
            started = true
        }
        return started
    }

    private fun launch(intent: Intent) {
        val app = RuntimeEnvironment.getApplication()
        val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?.let { android.content.ComponentName(it.packageName, it.name) }
        if (component == null || component.packageName != app.packageName) {
            println("-- outside the app: $intent")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(component.className) as Class<out Activity>
        controllers.lastOrNull { !it.get().isFinishing }?.pause()
        println("-- started ${cls.simpleName}")
        controllers += Robolectric.buildActivity(cls, Intent(intent).setComponent(component)).setup()
    }

    private fun endFinishedActivities(): Boolean {
        val finished = controllers.filter { it.get().isFinishing }
        if (finished.isEmpty()) return false
        finished.forEach {
            println("-- finished ${it.get().javaClass.simpleName}")
            it.pause().stop().destroy()
            controllers.remove(it)
        }
        controllers.lastOrNull()?.let { if (!it.get().isFinishing) it.resume() }
        if (controllers.isEmpty()) println("-- no activity left")
        return true
    }

    private fun topDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun topActivity(): Activity? = controllers.lastOrNull()?.get()

    private fun topRoot(): View? = topDialog()?.window?.decorView ?: topActivity()?.window?.decorView

    private fun screen() {
        val dialog = topDialog()
        println(if (dialog != null) "screen: dialog ${dialog.javaClass.simpleName} over ${topActivity()?.javaClass?.simpleName}"
        else "screen: ${topActivity()?.javaClass?.simpleName}")
        topRoot()?.let { printViews(it) }
    }

    private fun printViews(view: View) {
        if (!view.isShown) return
        val id = idName(view)
        val text = (view as? TextView)?.text?.toString()?.replace('\n', ' ')
        if (id != null || !text.isNullOrEmpty()) {
            println("  ${id ?: "-"} ${view.javaClass.simpleName}" + (text?.let { " \"$it\"" } ?: "") +
                if (view.isEnabled) "" else " (disabled)")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printViews(view.getChildAt(it)) }
    }

    private fun idName(view: View): String? =
        if (view.id == View.NO_ID) null else try {
            view.resources.getResourceEntryName(view.id)
        } catch (e: Exception) {
            null
        }

    private fun find(idName: String): View? {
        val root = topRoot() ?: return null
        fun search(v: View): View? {
            if (v.isShown && idName(v) == idName) return v
            if (v is ViewGroup) (0 until v.childCount).forEach { i -> search(v.getChildAt(i))?.let { return it } }
            return null
        }
        return search(root) ?: run {
            println("!! no visible view $idName")
            null
        }
    }

    private fun back() {
        val dialog = topDialog()
        if (dialog != null) {
            @Suppress("DEPRECATION")
            dialog.onBackPressed()
        } else {
            @Suppress("DEPRECATION")
            topActivity()?.onBackPressed()
        }
    }

    private fun printToasts() {
        val shown = ShadowToast.shownToastCount()
        if (shown > toastsSeen) {
            ShadowToast.getLatestToast()?.let { println("-- toast: ${ShadowToast.getTextOfLatestToast()}") }
            toastsSeen = shown
        }
    }

}
