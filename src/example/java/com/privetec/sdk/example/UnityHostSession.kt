package com.privetec.sdk.example

import android.app.Activity
import android.app.Dialog
import android.app.QueuedWork
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
import android.view.WindowManagerGlobal
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.google.gson.JsonParser
import com.privetec.sdk.ComboSDKAndroidWrapper
import com.privetec.sdk.ComboSDKApplication
import com.privetec.sdk.combo.view.LoadingDialog
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.stub.backend.StubBackend
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.tencent.tauth.Tencent
import com.xingin.xhssharesdk.core.XhsShareSdk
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
import kotlin.concurrent.thread

/**
 * Plays the Unity side of a game: the app runs under Robolectric against the stand-in backend,
 * started as the launcher does (its Application, then the manifest's MAIN/LAUNCHER activity, which
 * leads to ComboSDKMainActivity, UnityPlayer.currentActivity), and each input line is one call as
 * Unity makes it on ComboSDKAndroidWrapper, e.g. `Setup {...}`, `Login`,
 * `Share ImageShareOptions {...}`, `GetLoginInfo`. "{base}", "{gameId}" and "{publishableKey}" in
 * a line become the stand-in backend's values, "{smsCode}" the last login code it sent,
 * "{captchaId}" and "{captcha}" the last captcha it made and its answer, "{orderId}" the order of its
 * last payment request,
 * "{orderToken:<productId>}" an order token for that product, as the game's server would make it,
 * and "{files}" the app's files directory. The player's and the device's part: `screen`,
 * `tap <id-name>`, `type <id-name> <text>`, `back`, `launch`, `wait <seconds>`,
 * `install <package> [<version>]`, `answer ok|cancel`, `push <file>`, `js <json>`,
 * `js <interface>.<method>(<arguments>)`, `link <url>`,
 * `sim <mccmnc> [<number>]`; those three device lines at the top of the input take effect before
 * the app starts. Lines starting with # are skipped.
 *
 * Input: the file named by the system property combo.example.input, else standard input. With the
 * environment variable APP_DATA naming a folder, the app's data (shared preferences, files,
 * databases) that an earlier session saved there is restored before the Application is created,
 * and saved there at the end, so that a session can be the device's next start of the app.
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [PageLoadingWebView::class], application = UnityHostSession.DeviceApplication::class)
class UnityHostSession {

    private val app get() = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private var toastsSeen = 0
    private var dialogsSeen = setOf<Dialog>()
    /** Other apps' activities started for a result, with the activity that asked, latest last. */
    private val requests = mutableListOf<Pair<Activity, Intent>>()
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
        launchApp()
        settle()
        input.use { play(listOfNotNull(firstAppLine).asSequence() + it.lineSequence()) }
        backend.stop()
        dataFolder?.let { folder ->
            QueuedWork.waitToFinish()
            folder.deleteRecursively()
            app.dataDir.copyRecursively(folder)
        }
    }

    private fun play(lines: Sequence<String>) {
        lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { raw ->
            val line = raw.replace("{base}", backend.baseUrl).replace("{gameId}", backend.gameId)
                .replace("{publishableKey}", backend.publishableKey).replace("{smsCode}", backend.lastSmsCode.orEmpty())
                .replace("{captchaId}", backend.lastCaptchaId.orEmpty()).replace("{captcha}", backend.lastCaptcha.orEmpty())
                .replace("{orderId}", backend.lastPaymentOrderId.orEmpty())
                .replace(Regex("\\{orderToken:([^}]*)\\}")) { backend.createOrderToken(it.groupValues[1]) }
                .replace("{files}", app.filesDir.path)
            println("> $raw")
            try {
                command(line)
            } catch (e: Throwable) {
                val cause = if (e is InvocationTargetException) e.targetException else e
                println("!! ${cause.javaClass.simpleName}: ${cause.message}")
            }
            // Looking takes no time and a wait is its own time, so a dialog's countdown is left to the next line.
            if (raw.substringBefore(' ') !in setOf("screen", "wait")) settle()
        }
    }

    private fun command(line: String) {
        val name = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (name) {
            "screen" -> screen()
            "tap" -> find(rest)?.let { tap(it) }
            // A view that is no text field (a custom field) takes the text in its first text field.
            "type" -> find(rest.substringBefore(' '))?.let { first(it, EditText::class.java) }
                ?.setText(rest.substringAfter(' ', ""))
                ?: println("!! no text field ${rest.substringBefore(' ')}")
            "back" -> back()
            "launch" -> launchApp()
            "wait" -> {
                run(rest.toDouble().times(1000).toLong())
                settled()
            }
            "answer" -> answer(rest == "ok")
            "js" -> js(rest)
            "link" -> link(rest)
            else -> if (!device(app, line)) callWrapper(name, rest)
        }
    }

    /**
     * The launcher's tap on the app: with no activity left, a new task from the manifest's
     * MAIN/LAUNCHER activity; else the running app comes back to the front (its top activity is
     * stopped and started again, as after going home).
     */
    private fun launchApp() {
        val top = controllers.lastOrNull()
        if (top == null) {
            launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        } else {
            println("-- back to ${top.get().javaClass.simpleName}")
            top.pause().stop().restart().resume()
        }
    }

    companion object {
        private val file = System.getProperty("combo.example.input")?.takeIf { it.isNotEmpty() }?.let { File(it) }
        private val inputDir = file?.absoluteFile?.parentFile ?: File("").absoluteFile
        private val input: BufferedReader = file?.bufferedReader() ?: System.`in`.bufferedReader()
        private val dataFolder = System.getenv("APP_DATA")?.takeIf { it.isNotEmpty() }?.let { File(it) }
        /** The input's first line after its leading device lines. */
        private var firstAppLine: String? = null

        /**
         * The device before the app starts: the data an earlier session saved comes back, and the
         * input's leading device lines take effect, as on a phone that already has its SIM and apps.
         */
        fun prepareDevice(context: Context) {
            dataFolder?.takeIf { it.isDirectory }?.copyRecursively(context.dataDir, overwrite = true)
            for (line in input.lineSequence()) {
                val raw = line.trim()
                if (raw.isEmpty() || raw.startsWith("#")) continue
                if (raw.substringBefore(' ') !in setOf("sim", "install", "push")) {
                    firstAppLine = raw
                    break
                }
                println("> $raw")
                device(context, raw)
            }
        }

        /** Applies a device line (sim, install, push) to the device that context runs on; false for another line. */
        private fun device(context: Context, line: String): Boolean {
            val rest = line.substringAfter(' ', "").trim()
            when (line.substringBefore(' ')) {
                "install" -> install(context, rest.substringBefore(' '), rest.substringAfter(' ', "").ifEmpty { "99.0.0" })
                "push" -> inputDir.resolve(rest).let { it.copyTo(File(context.filesDir, it.name), overwrite = true) }
                // A ready SIM of that carrier, with its line's number (the carrier knows it for one-tap login).
                "sim" -> shadowOf(context.getSystemService(TelephonyManager::class.java)).apply {
                    setSimState(TelephonyManager.SIM_STATE_READY)
                    setSimOperator(rest.substringBefore(' '))
                    setNetworkOperator(rest.substringBefore(' '))
                    setLine1Number(rest.substringAfter(' ', "").ifEmpty { "+8613800000000" })
                }
                else -> return false
            }
            return true
        }

        /**
         * Another app on the device: its package at that version, with an activity that takes the
         * share requests the stand-in SDKs hand to their apps.
         */
        private fun install(context: Context, packageName: String, versionName: String) {
            val packages = shadowOf(context.packageManager)
            packages.installPackage(PackageInfo().apply {
                this.packageName = packageName
                this.versionName = versionName
                applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
                // WeChat as it comes, signed with the certificate that the WeChat SDK checks.
                if (packageName == "com.tencent.mm") signatures = arrayOf(Signature(Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                    .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String))
            })
            val activity = ComponentName(packageName, "$packageName.ShareActivity")
            packages.addActivityIfNotPresent(activity)
            packages.addIntentFilterForActivity(activity, IntentFilter().apply {
                listOf(
                    Tencent.ACTION_SHARE_TO_QQ, Tencent.ACTION_SHARE_TO_QZONE, Tencent.ACTION_PUBLISH_TO_QZONE,
                    WBAPIFactory.ACTION_SHARE, DouYinOpenApiFactory.ACTION_SHARE, DouYinOpenApiFactory.ACTION_SHARE_TO_CONTACT,
                    XhsShareSdk.ACTION_SHARE_NOTE,
                ).forEach { addAction(it) }
                addCategory(Intent.CATEGORY_DEFAULT)
            })
            // WeChat opens its own links, such as a pay page's weixin://wap/pay.
            if (packageName == "com.tencent.mm") packages.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
                addDataScheme("weixin")
                addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
    }

    /** The game's Application as the device starts it, once the device is prepared. */
    class DeviceApplication : ComboSDKApplication() {
        override fun attachBaseContext(base: Context) {
            prepareDevice(base)
            super.attachBaseContext(base)
        }
    }

    /**
     * The other app, started for a result last, returns: ok as the app does after a share (Weibo
     * with its result code), cancel as when the player backs out.
     */
    private fun answer(ok: Boolean) {
        val (requester, request) = requests.removeLastOrNull() ?: run {
            println("!! no app waits for an answer")
            return
        }
        val data = if (!ok) null else Intent().apply {
            if (request.`package` == WBAPIFactory.PACKAGE_WEIBO) {
                putExtra(WBAPIFactory.KEY_RESP_ERRCODE, WBAPIFactory.ERR_OK)
            }
        }
        shadowOf(requester).receiveResult(request, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
    }

    private fun topPage(): WebView? = topRoot()?.let { first(it, WebView::class.java) }

    /**
     * The top page's script calls a method of an interface the SDK gave it, from the web engine's own
     * thread: `<interface>.<method>(<JSON arguments>)`, or a bare message for the "combo" interface's postMessage.
     */
    private fun js(call: String) {
        val match = Regex("(\\w+)\\.(\\w+)\\((.*)\\)").matchEntire(call)
        val name = match?.groupValues?.get(1) ?: "combo"
        val methodName = match?.groupValues?.get(2) ?: "postMessage"
        val args = match?.let { m ->
            JsonParser.parseString("[${m.groupValues[3]}]").asJsonArray.map { if (it.isJsonPrimitive) it.asString else it.toString() }
        } ?: listOf(call)
        val target = topPage()?.let { shadowOf(it).getJavascriptInterface(name) } ?: run {
            println("!! no page with the $name interface")
            return
        }
        val method = target.javaClass.methods.firstOrNull {
            it.name == methodName && it.parameterCount == args.size && it.isAnnotationPresent(JavascriptInterface::class.java)
        } ?: run {
            println("!! the page's $name has no $methodName with ${args.size} arguments")
            return
        }
        thread { method.invoke(target, *args.toTypedArray()) }.join()
    }

    /** The player taps a link in the top page: as in a browser, its WebViewClient decides first, else the page loads it. */
    private fun link(url: String) {
        val page = topPage() ?: run {
            println("!! no page")
            return
        }
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        if (page.webViewClient?.shouldOverrideUrlLoading(page, request) != true) page.loadUrl(url)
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
     * 1.5 s (background requests answer within that), a dialog the player can act on (not a
     * loading one) newly shows, or 20 s have passed; between rounds it starts the activities the
     * app asked for and ends the finished ones.
     */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 20_000
        var quiet = 0
        while (quiet < 30 && System.currentTimeMillis() < deadline && !newDialogShows()) {
            val busy = !looper.isIdle || looper.nextScheduledTaskTime.let { it != Duration.ZERO && it.toMillis() - now() < 1000 }
            val changed = step()
            quiet = if (busy || changed) 0 else quiet + 1
        }
        settled()
    }

    /** What the player has seen by now: the dialogs shown so far are no longer new; the toasts are printed. */
    private fun settled() {
        dialogsSeen = ShadowDialog.getShownDialogs().toSet()
        printToasts()
    }

    private fun newDialogShows() =
        ShadowDialog.getShownDialogs().any { it.isShowing && it !is LoadingDialog && it !in dialogsSeen }

    /** Runs the main looper for that long, its clock following real time, as while the player keeps playing. */
    private fun run(millis: Long) {
        val end = now() + millis
        while (now() < end) step()
    }

    /**
     * 50 ms of the main looper, then the activities the app asked for start and the finished ones
     * end; whether any did.
     */
    private fun step(): Boolean {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val changed = startRequestedActivities() or endFinishedActivities()
        Thread.sleep(50)
        return changed
    }

    private fun now() = android.os.SystemClock.uptimeMillis()

    private fun startRequestedActivities(): Boolean {
        var started = false
        while (true) {
            val next = shadowOf(app).nextStartedActivityForResult ?: break
            launch(next.intent, next.requestCode)
            started = true
        }
        return started
    }

    private fun launch(intent: Intent, requestCode: Int = -1) {
        val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?.let { ComponentName(it.packageName, it.name) }
        if (component == null || component.packageName != app.packageName) {
            println("-- outside the app: $intent" + (component?.let { " (${it.packageName})" } ?: ""))
            if (requestCode >= 0) topActivity()?.let { requests += it to intent }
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

    private fun topActivity(): Activity? = controllers.lastOrNull()?.get()

    /** The app's windows that show on the device's screen (activities, dialogs, popups), top first. */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { windows ->
        windows.viewRootNames.map { windows.getRootView(it) }.filter { it.isShown }.reversed()
    }

    private fun View.flags() = (layoutParams as WindowManager.LayoutParams).flags

    private fun topRoot(): View? = windows().firstOrNull()

    private fun screen() {
        val root = topRoot()
        val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.window?.decorView === root }
        val activity = topActivity()?.javaClass?.simpleName
        println(when {
            dialog != null -> "screen: dialog ${dialog.javaClass.simpleName} over $activity"
            root != null && root !== topActivity()?.window?.decorView -> "screen: popup over $activity"
            else -> "screen: $activity"
        })
        root?.let { printViews(it) }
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

    /**
     * The view a tap on the screen reaches: in the top window, else (past a window that lets touches
     * outside it through, such as a popup) in the windows below.
     */
    private fun find(idName: String): View? {
        fun search(v: View): View? {
            if (v.isShown && idName(v) == idName) return v
            if (v is ViewGroup) (0 until v.childCount).forEach { i -> search(v.getChildAt(i))?.let { return it } }
            return null
        }
        for (window in windows()) {
            search(window)?.let { return it }
            if (window.flags() and (FLAG_NOT_FOCUSABLE or FLAG_NOT_TOUCH_MODAL) == 0) break
        }
        println("!! no visible view $idName")
        return null
    }

    /** The device's back key: down and up to the focused window, whose dialog, activity or popup answers it. */
    private fun back() {
        windows().firstOrNull { it.flags() and FLAG_NOT_FOCUSABLE == 0 }?.let { root ->
            root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
    }

    /** A tap on the view; one that does not take it, in a list's row, lands on that row of the list. */
    private fun tap(view: View) {
        if (view.performClick()) return
        var row = view
        while (row.parent is View && row.parent !is AdapterView<*>) row = row.parent as View
        (row.parent as? AdapterView<*>)?.let { list ->
            val position = list.getPositionForView(row)
            list.performItemClick(row, position, list.getItemIdAtPosition(position))
        }
    }

    /** The view itself if it is of that type, else the first one of that type inside it. */
    private fun <T : View> first(view: View, type: Class<T>): T? =
        if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { first(g.getChildAt(it), type) } }

    private fun printToasts() {
        val shown = ShadowToast.shownToastCount()
        if (shown > toastsSeen) {
            ShadowToast.getLatestToast()?.let { println("-- toast: ${ShadowToast.getTextOfLatestToast()}") }
            toastsSeen = shown
        }
    }

}
