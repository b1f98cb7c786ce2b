/*
 * Tests check each share target from the call in Combo.share to the target app's answer. Setup
 * runs once per Robolectric sandbox, guarded by the companion backend. It tees stdout into
 * printed, loads the modules and sets Combo up against a StubBackend. Each test makes the target
 * app appear installed with install, shares from game through share, and reads the request the
 * module sent. For WeChat that request is caught by an IWXAPI proxy; for the others it is the
 * recorded started intent. The test then feeds the app's answer back through the matching entry
 * point and polls the returned closure until the listener stores SUCCESS or an InternalError.
 */
package com.privetec.sdk.share

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import androidx.core.content.FileProvider
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.privetec.sdk.combo.Combo
import com.privetec.sdk.combo.SetupListener
import com.privetec.sdk.combo.ShareListener
import com.privetec.sdk.combo.manager.ErrorTrackingManager
import com.privetec.sdk.combo.model.SetupOptions
import com.privetec.sdk.combo.model.ShareScene
import com.privetec.sdk.combo.model.ShareTarget
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.operation.ShareError
import com.privetec.sdk.combo.model.error.convert
import com.privetec.sdk.combo.model.share.ImageShareOptions
import com.privetec.sdk.combo.model.share.ShareImageType
import com.privetec.sdk.combo.model.share.LinkShareOptions
import com.privetec.sdk.combo.model.share.ShareOptions
import com.privetec.sdk.combo.model.share.TextShareOptions
import com.privetec.sdk.combo.model.share.VideoShareOptions
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.waitFor
import com.privetec.sdk.weixin.ComboWXEntryActivity
import com.privetec.stub.backend.StubBackend
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.tauth.Tencent
import com.xingin.xhssharesdk.core.XhsShareActivity
import com.xingin.xhssharesdk.core.XhsShareSdk
import io.sentry.Sentry
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.lang.reflect.Proxy

/**
 * Shares through Combo.share to each target with all share modules and Sentry loaded, set up
 * against the stand-in backend: the content reaches the target's SDK (its stand-in, or for WeChat
 * the real SDK's IWXAPI) and the target app's answer reaches the ShareListener. Also: bad content
 * and a missing app fail with the share error, and a tracked error reaches Sentry's transport.
 *
 * The instrumentedPackages entry gives this class a Robolectric sandbox of its own, i.e. a fresh
 * process: Combo loads its modules and sets up once per process.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.privetec.sdk.share"])
class ShareModulesTest {
    /**
     * Reassigned before every test; the static backend and printed are the only state kept across
     * tests.
     */
    private lateinit var app: Application
    private lateinit var game: Activity

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(ApplicationContextProvider::class.java)
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The companion backend is null only on the first test in this sandbox, so the load and
        // setup sequence runs once. Later tests reuse the Combo that was set up then.
        if (backend == null) {
            // Replacing stdout before any module loads lets later tests search everything printed
            // since, including Sentry's output; autoflush pushes each println through the Tee at
            // once.
            System.setOut(PrintStream(Tee(System.out, printed), true))
            backend = StubBackend().start()
            // Modules are loaded before onApplicationCreate, onCreate and setup, which is the
            // order the SDK is driven in here.
            Combo.loadModules(listOf("sentry", "weixin", "qq", "weibo", "douyin_open", "agora"))
            Combo.onApplicationCreate(app)
            Combo.onCreate(game, null)
            // Holds true after success or the InternalError after failure, so the assertion fails
            // on a setup error as well as on a timeout.
            var done: Any? = null
            Combo.setup(game, SetupOptions(backend!!.gameId, backend!!.publishableKey, backend!!.baseUrl), object : SetupListener {
                override fun onSetupSuccess(distro: String, gameId: String, version: String, thinkingDataSuperProperties: Map<String, Any>) {
                    done = true
                }

                override fun onSetupFail(error: InternalError) {
                    done = error
                }
            })
            assertEquals(true, waitFor { done })
        }
    }

    @Test
    fun weixinImageShareReachesTheWechatSdkAndItsAnswerTheListener() {
        val sent = mutableListOf<SendMessageToWX.Req>()
        // The proxy reports WeChat as installed and registered and records every sendReq request.
        // On handleIntent it rebuilds the response from the intent's extras and passes it to the
        // handler, then returns true; every other method returns null.
        val wxApi = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
            when (method.name) {
                "isWXAppInstalled", "registerApp" -> true
                "sendReq" -> sent.add(args[0] as SendMessageToWX.Req)
                // What the SDK does with WeChat's answer: rebuild the response from the intent.
                "handleIntent" -> (args[1] as IWXAPIEventHandler).onResp(SendMessageToWX.Resp((args[0] as Intent).extras)).let { true }
                else -> null
            }
        } as IWXAPI
        // Replacing the weixin module's top-level openApi routes its sends and answer handling
        // through the proxy.
        Class.forName("com.privetec.sdk.weixin.EntitiesKt").getDeclaredField("openApi").apply { isAccessible = true }.set(null, wxApi)
        val image = file("picture.png")

        val result = share(ImageShareOptions(ShareTarget.WEIXIN, ShareScene.WEIXIN_TIMELINE, "Title", "Text", imagePath = image.path))
        val req = waitFor { sent.firstOrNull() }
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene)
        assertEquals("Title", req.message.title)
        assertEquals("Text", req.message.description)
        // The module passes WeChat a content Uri from the provider with suffix
        // combo.weixin.provider, not the raw file path.
        assertEquals(providerUri("combo.weixin.provider", image), (req.message.mediaObject as WXImageObject).imagePath)

        // WeChat answers to <applicationId>.wxapi.WXEntryActivity, which is ComboWXEntryActivity.
        val entry = Intent().setClassName(app, "com.privetec.sdk.wxapi.WXEntryActivity")
        assertEquals(ComboWXEntryActivity::class.java.name, app.packageManager.resolveActivity(entry, 0)!!.activityInfo.targetActivity)
        // The answer repeats the request's transaction, so the response matches the share that is
        // waiting.
        val answer = Bundle().also { SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; transaction = req.transaction }.toBundle(it) }
        // Building the entry activity with the answer in its extras reaches the proxy's
        // handleIntent, which calls onResp.
        Robolectric.buildActivity(ComboWXEntryActivity::class.java, Intent(app, ComboWXEntryActivity::class.java).putExtras(answer)).setup()
        assertEquals(SUCCESS, waitFor { result() })
    }

    @Test
    fun qqLinkShareReachesQqAndItsAnswerTheListener() {
        // Registering the package is what makes the module treat QQ as installed.
        install("com.tencent.mobileqq")

        val result = share(LinkShareOptions(ShareTarget.QQ, ShareScene.QQ, "Title", "Text", "https://game.example/invite", "https://game.example/cover.png"))
        val sent = waitFor { shadowOf(game).nextStartedActivityForResult }
        assertEquals(Tencent.REQUEST_QQ_SHARE, sent.requestCode)
        assertEquals("com.tencent.mobileqq", sent.intent.`package`)
        val extras = sent.intent.extras!!
        assertEquals(1, extras.getInt("req_type"))
        assertEquals("Title", extras.getString("title"))
        assertEquals("Text", extras.getString("summary"))
        assertEquals("https://game.example/invite", extras.getString("targetUrl"))
        assertEquals("https://game.example/cover.png", extras.getString("imageUrl"))

        // QQ's result goes back through Combo.onActivityResult with the original request code,
        // which leads it to the QQ module's answer handling.
        Combo.onActivityResult(game, sent.requestCode, Activity.RESULT_OK, Intent().putExtra(Tencent.KEY_RESPONSE, "{\"ret\":0}"))
        assertEquals(SUCCESS, waitFor { result() })
    }

    @Test
    fun weiboImageShareReachesWeiboAndItsAnswerTheListener() {
        // Weibo must appear installed; the image then travels as a content Uri from the
        // wbsdk.fileprovider authority.
        install("com.sina.weibo")
        val image = file("picture.png")

        val result = share(ImageShareOptions(ShareTarget.WEIBO, null, "Title", "Text", imagePath = image.path))
        val sent = waitFor { shadowOf(game).nextStartedActivityForResult }
        assertEquals("com.sina.weibo", sent.intent.`package`)
        assertEquals("Text", sent.intent.getStringExtra(WBAPIFactory.KEY_TEXT))
        assertEquals(listOf(Uri.parse(providerUri("wbsdk.fileprovider", image))),
            sent.intent.getParcelableArrayListExtra<Uri>(WBAPIFactory.KEY_IMAGES))
        assertEquals("DemoGame", sent.intent.getStringExtra(WBAPIFactory.KEY_SUPER_GROUP))

        Combo.onActivityResult(game, sent.requestCode, Activity.RESULT_OK, Intent().putExtra(WBAPIFactory.KEY_RESP_ERRCODE, WBAPIFactory.ERR_OK))
        assertEquals(SUCCESS, waitFor { result() })
    }

    @Test
    fun imageBytesReachWeiboAsAFile() {
        install("com.sina.weibo")

        // Given only bytes, the module writes them to a file in cacheDir whose name starts with
        // share_. single fails if there is no such file or more than one, and the Uri sent must
        // point at that file.
        share(ImageShareOptions(ShareTarget.WEIBO, null, "Title", "Text", ShareImageType.BYTE_ARRAY, imageByteArray = byteArrayOf(4, 5, 6)))
        val sent = waitFor { shadowOf(game).nextStartedActivityForResult }
        val written = app.cacheDir.listFiles()!!.single { it.name.startsWith("share_") }
        assertArrayEquals(byteArrayOf(4, 5, 6), written.readBytes())
        assertEquals(listOf(Uri.parse(providerUri("wbsdk.fileprovider", written))),
            sent.intent.getParcelableArrayListExtra<Uri>(WBAPIFactory.KEY_IMAGES))
    }

    @Test
    fun douyinVideoPublishReachesDouyinAndItsAnswerTheListener() {
        install("com.ss.android.ugc.aweme", "25.1.0")
        val video = file("clip.mp4")

        val result = share(VideoShareOptions(ShareTarget.DOUYIN, ShareScene.DOUYIN_PUBLISH, "Title", "Text", video.path, hashtag = "MyGame"))
        // Douyin is started with a plain startActivity, not for a result, so its answer arrives in
        // an activity instead.
        val sent = waitFor { shadowOf(game).nextStartedActivity }
        assertEquals("com.ss.android.ugc.aweme", sent.`package`)
        assertEquals("Text", sent.getStringExtra(DouYinOpenApiFactory.KEY_TITLE))
        assertEquals(listOf("MyGame"), sent.getStringArrayListExtra(DouYinOpenApiFactory.KEY_HASHTAGS))
        assertEquals(listOf(providerUri("combo.douyin.provider", video)), sent.getStringArrayListExtra(DouYinOpenApiFactory.KEY_MEDIA_PATHS))
        assertTrue(sent.getBooleanExtra(DouYinOpenApiFactory.KEY_SHARE_TO_PUBLISH, false))

        // Douyin answers to the request's callerLocalEntry activity.
        val entry = Class.forName(sent.getStringExtra(DouYinOpenApiFactory.KEY_CALLER_LOCAL_ENTRY)!!).asSubclass(Activity::class.java)
        val answer = Intent(app, entry)
            .putExtra(DouYinOpenApiFactory.KEY_TYPE, DouYinOpenApiFactory.TYPE_SHARE_RESP)
            .putExtra(DouYinOpenApiFactory.KEY_SUB_ERROR_CODE, 20000)
        Robolectric.buildActivity(entry, answer).setup()
        assertEquals(SUCCESS, waitFor { result() })
    }

    @Test
    fun xiaohongshuImageNoteReachesXiaohongshuAndItsAnswerTheListener() {
        install("com.xingin.xhs")
        // An activity in the Xiaohongshu package with a share-note intent filter is registered, so
        // the SDK can resolve a receiver for the note.
        val xhsShare = ComponentName("com.xingin.xhs", "com.xingin.xhs.ShareNoteActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(xhsShare)
        shadowOf(app.packageManager).addIntentFilterForActivity(xhsShare, IntentFilter(XhsShareSdk.ACTION_SHARE_NOTE))
        val image = file("picture.png")

        // In this test the AGORA target is the one that leads to XhsShareActivity.
        val result = share(ImageShareOptions(ShareTarget.AGORA, null, "Title", "Text", imagePath = image.path))
        val page = waitFor { shadowOf(game).nextStartedActivity }
        assertEquals(XhsShareActivity::class.java.name, page.component!!.className)
        // The SDK's own intermediate activity starts Xiaohongshu for a result. It is built from
        // the recorded intent so that its request can be read.
        val sdkActivity = Robolectric.buildActivity(XhsShareActivity::class.java, page).setup().get()
        val sent = shadowOf(sdkActivity).nextStartedActivityForResult
        assertEquals("com.xingin.xhs", sent.intent.`package`)
        assertEquals("Title", sent.intent.getStringExtra(XhsShareSdk.KEY_TITLE))
        assertEquals("Text", sent.intent.getStringExtra(XhsShareSdk.KEY_CONTENT))
        assertEquals(listOf(Uri.parse(providerUri("combo.agora.provider", image))),
            sent.intent.getParcelableArrayListExtra<Uri>(XhsShareSdk.KEY_IMAGES))

        // The result goes to that intermediate activity, which passes it on to the listener.
        shadowOf(sdkActivity).receiveResult(sent.intent, Activity.RESULT_OK, Intent())
        assertEquals(SUCCESS, waitFor { result() })
    }

    @Test
    fun anEmptyImagePathFailsWithTheImageUrlError() {
        // An empty imagePath fails without sending anything, as IMAGE_URL_ERROR on channel weixin;
        // convert must return a ShareError, or the !! fails the test.
        val result = share(ImageShareOptions(ShareTarget.WEIXIN, ShareScene.WEIXIN_SESSION, "Title", "Text", imagePath = ""))
        val error = (waitFor { result() } as InternalError).convert(ShareError::class.java)!!
        assertEquals(ShareError.ErrorType.IMAGE_URL_ERROR, error.type)
        assertEquals("weixin", error.channel)
    }

    @Test
    fun aShareToAnAppThatIsNotInstalledFails() {
        // No install call is made here, so Weibo appears missing; the share must fail as
        // APP_NOT_INSTALL and start no activity.
        val result = share(TextShareOptions(ShareTarget.WEIBO, null, "Title", "Text"))
        val error = (waitFor { result() } as InternalError).convert(ShareError::class.java)!!
        assertEquals(ShareError.ErrorType.APP_NOT_INSTALL, error.type)
        assertEquals("weibo", error.channel)
        assertSame(null, shadowOf(game).nextStartedActivityForResult)
    }

    @Test
    fun aQzoneVideoShareWithoutQqFailsAsNotInstalled() {
        // A Qzone video share also checks for QQ and fails the same way when it appears missing.
        val result = share(VideoShareOptions(ShareTarget.QQ, ShareScene.QQ_QZONE, "Title", "Text", file("clip.mp4").path))
        val error = (waitFor { result() } as InternalError).convert(ShareError::class.java)!!
        assertEquals(ShareError.ErrorType.APP_NOT_INSTALL, error.type)
        assertEquals("qq", error.channel)
        assertSame(null, shadowOf(game).nextStartedActivityForResult)
    }

    @Test
    fun aDouyinShareFromAnotherActivityAfterTheFirstEndedReachesDouyin() {
        install("com.ss.android.ugc.aweme", "25.1.0")
        val image = file("picture.png")
        // The first activity shares and is then destroyed. A second share from game must still
        // reach Douyin through game and not through the ended activity.
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        share(ImageShareOptions(ShareTarget.DOUYIN, ShareScene.DOUYIN_EDIT, "Title", "Text", imagePath = image.path), first.get())
        assertEquals("com.ss.android.ugc.aweme", waitFor { shadowOf(first.get()).nextStartedActivity }.`package`)
        first.get().finish()
        first.pause().stop().destroy()

        share(ImageShareOptions(ShareTarget.DOUYIN, ShareScene.DOUYIN_EDIT, "Title", "Text", imagePath = image.path))
        assertEquals("com.ss.android.ugc.aweme", waitFor { shadowOf(game).nextStartedActivity }.`package`)
    }

    @Test
    fun anErrorCapturedThroughErrorTrackingManagerReachesSentrysTransport() {
        // The nanoTime suffix makes the marker unique, so only this run's event can match. flush
        // waits up to 10 s, and the test then searches printed for a line holding both "sentry|"
        // and the marker.
        val marker = "share-test-${System.nanoTime()}"
        ErrorTrackingManager.captureException(IllegalStateException(marker))
        Sentry.flush(10_000)
        waitFor { printed.toString().lineSequence().firstOrNull { it.contains("sentry|") && it.contains(marker) } }
    }

    /**
     * The listener writes into a local that the returned closure reads. Callers poll the closure
     * with waitFor; it gives null until the listener fires, then SUCCESS or the InternalError.
     */
    private fun share(options: ShareOptions, activity: Activity = game): () -> Any? {
        var result: Any? = null
        Combo.share(activity, options, object : ShareListener {
            override fun onShareSuccess() {
                result = SUCCESS
            }

            override fun onShareFail(error: InternalError) {
                result = error
            }
        })
        return { result }
    }

    /**
     * Registers the package in the shadow package manager so availability checks find it. The
     * version name defaults to 1.0.0 unless a test passes another.
     */
    private fun install(packageName: String, versionName: String = "1.0.0") {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            this.versionName = versionName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        })
    }

    /**
     * Three bytes are enough; the tests check only where the file is and the Uri given for it.
     */
    private fun file(name: String): File = File(app.filesDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }

    /** The content Uri the FileProvider with this authority suffix gives the file. */
    private fun providerUri(authority: String, file: File) =
        FileProvider.getUriForFile(app, "${app.packageName}.$authority", file).toString()


    /**
     * Sends each byte to both streams. ByteArrayOutputStream's write and toString are synchronized
     * on the stream itself, so locking b here uses that same monitor while another thread reads
     * printed.
     */
    private class Tee(private val a: OutputStream, private val b: OutputStream) : OutputStream() {
        override fun write(byte: Int) {
            a.write(byte)
            synchronized(b) { b.write(byte) }
        }
    }

    /**
     * These values live as long as this class's sandbox. instrumentedPackages gives the class a
     * sandbox of its own, so the one-time setup and the captured output are shared by this class's
     * tests only.
     */
    companion object {
        private const val SUCCESS = "success"
        private var backend: StubBackend? = null
        private val printed = ByteArrayOutputStream()
    }
}
