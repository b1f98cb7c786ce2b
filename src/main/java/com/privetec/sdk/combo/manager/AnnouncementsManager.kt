/*
 * Checks for and shows game announcements, remembering when each was last shown. openAnnouncements
 * checks that the network is up and the configured address is a network URL, and drops rapid
 * repeat taps. It then adds the game, distro, language, user and level parameters to the address
 * and starts a main-thread coroutine. loadAnnouncements builds a fresh WebView for that address
 * and waits for the page to load. When the page finishes with no main-frame error, it opens
 * AnnouncementsActivity, stores the time and level under the profile key and reports success
 * through Callback.
 */
package com.privetec.sdk.combo.manager

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.privetec.sdk.combo.Callback
import com.privetec.sdk.combo.model.anns.AnnouncementsProfile
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.InvalidArgumentsError
import com.privetec.sdk.combo.model.error.cause.NetWorkError
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.LoadingDialogUtil
import com.privetec.sdk.combo.utils.configureCookies
import com.privetec.sdk.combo.utils.configureSettings
import com.privetec.sdk.combo.utils.setupJavaScriptInterface
import com.privetec.sdk.combo.view.AnnouncementsActivity
import com.privetec.sdk.core.utils.LanguageLocalization
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.NetworkUtils
import com.privetec.sdk.core.utils.SharePreferenceUtils
import com.privetec.sdk.core.utils.ToastUtils
import com.privetec.sdk.core.utils.UIUtils
import com.privetec.sdk.core.utils.printStackTrace
import com.privetec.sdk.core.utils.startSafeActivity
import com.privetec.sdk.core.view.TransparentWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/// 公告功能管理类
internal object AnnouncementsManager {

    private const val tag = "AnnouncementsManager"
    /**
     * Default preferences key, used when the profile is null or empty.
     */
    private const val ANNOUNCEMENTS_PROFILE = "ANNOUNCEMENTS_PROFILE"
    private const val ANNOUNCEMENTS_SHARED_FILE = "announcements_shared_file"

    /// 游戏公告地址
    private val gameAnnouncementsUrl: String
        get() = GlobalParameters.getStringValue("game_announcements_url")

    /**
     * gameId and distro start empty and are set only by setup, so setup must run before
     * openAnnouncements or both query parameters go out as empty strings.
     */
    private var gameId: String = ""
    private var distro: String = ""
    /**
     * Replaced on every load and readable from outside, so a reference held elsewhere may point to
     * a WebView that has already been destroyed.
     */
    lateinit var webView: TransparentWebView
        private set
    /**
     * Cleared at the start of each load and set by a main-frame error, so onPageFinished for that
     * same load skips opening the activity.
     */
    internal var webViewLoadFailed = false

    fun setup(activity: Activity, gameId: String, distro: String) {
        this.gameId = gameId
        this.distro = distro
    }

    /// 检测用户是否需要弹出公告。
    fun checkAnnouncements(activity: Activity, profile: String?, level: Int?) {
        // The cached profile is read on the caller's thread, and the decision is made later in a
        // main-thread coroutine.
        LogUtils.i(
            tag,
            "checkAnnouncements profile = $profile level = $level"
        )

        // 1.检查当前用户的UID
        val uid = IdPManager.user?.comboId
        // 2.读取缓存
        val announcementsProfile = getSharedData(profile)
        // 3.判断是否应该弹出公告
        CoroutineScope(Dispatchers.Main).launch {
            checkAnnouncementsRoutine(announcementsProfile, uid, level, profile)
        }
    }

    /// 打开公告页。
    fun openAnnouncements(activity: Activity, profile: String?, level: Int?, width: Int?, height: Int?) {
        LogUtils.i(
            tag,
            "openAnnouncements profile = $profile level = $level width = $width height = $height"
        )
        // 0.判断is网络可用
        if (!NetworkUtils.isConnected(activity)) {
            val error = Errors.create(NetWorkError())
            ToastUtils.show(error.errorMsg)
            Callback.onOpenAnnouncementsFail(error)
            return
        }
        // 1.检查 gameAnnouncementsUrl 是否有效
        if (!URLUtil.isNetworkUrl(gameAnnouncementsUrl)) {
            LogUtils.d(
                tag,
                "openAnnouncements gameAnnouncementsUrl invalid : $gameAnnouncementsUrl"
            )
            val error = InternalError(InvalidArgumentsError(
                "gameAnnouncementsUrl",
                gameAnnouncementsUrl,
                InvalidArgumentsError.ErrorType.INVALID_ANNOUNCEMENTS_URL
            ))
            ToastUtils.showLong(error.errorMsg)
            Callback.onOpenAnnouncementsFail(error)
            return
        }
        // 2. 防抖
        if (UIUtils.isQuickDoubleClick()) {
            LogUtils.i(tag, "openAnnouncements: Quick double click detected.")
            return
        }
        // 3.获取当前用户的 comboId
        val uid = IdPManager.user?.comboId
        // 4.构建最终公告地址,加入所有参数
        val announcementsUrl = Uri.parse(gameAnnouncementsUrl)
            .buildUpon()
            .appendQueryParameter("game_id", gameId)
            .appendQueryParameter("distro", distro)
            .appendQueryParameter("lang", LanguageLocalization.getLanguageCode())
        // A null or empty comboId leaves combo_id out of the URL, so the page gets no user
        // parameter.
        uid?.takeIf { it.isNotEmpty() }?.let {
            announcementsUrl.appendQueryParameter("combo_id", it)
        }
        // level 为 0 也被认为是有效的
        level?.takeIf { it >= 0 }?.let {
            // For example, level 3 adds level=3, level 0 adds level=0, and level -1 or null adds
            // no level parameter.
            announcementsUrl.appendQueryParameter("level", it.toString())
        }
        val finalUrl = announcementsUrl.build().toString()
        LogUtils.i(tag, "announcements final Url = $finalUrl")
        // 5.加载参数化公告地址
        CoroutineScope(Dispatchers.Main).launch {
            openAnnouncementsRoutine(activity, finalUrl, width, height, profile, level)
        }
    }

    private fun getSharedData(profile: String?): AnnouncementsProfile {
        val key = getSharedKey(profile)
        val sharedContent = SharePreferenceUtils.getString(
            key,
            "",
            ANNOUNCEMENTS_SHARED_FILE
        )
        // 解析公告缓存数据
        val announcementsProfile: AnnouncementsProfile? = try {
            // If no entry is stored, the default empty string reaches Gson, and Gson returns null
            // for empty input. Malformed JSON throws and is caught below, so both cases fall back
            // to a default profile.
            Gson().fromJson(sharedContent, object : TypeToken<AnnouncementsProfile>() {}.type)
        } catch (ex: JsonParseException) {
            printStackTrace { ex }
            null
        } catch (ex: Exception) {
            printStackTrace { ex }
            null
        }
        LogUtils.i(tag, "getSharedData key = $key result = $announcementsProfile")
        // Callers always get a non-null profile, even when nothing was ever stored.
        return announcementsProfile ?: AnnouncementsProfile()
    }

    internal fun putSharedData(profile: String?, level: Int?) {
        val key = getSharedKey(profile)
        // Stores whole seconds since the epoch: 1,700,000,000,123 ms divided by 1000 gives
        // 1,700,000,000, and the leftover milliseconds are dropped.
        val currentTime = (System.currentTimeMillis() / 1000).toInt()
        val announcementsProfile = AnnouncementsProfile(currentTime, level)
        // Overwrites any earlier entry under the same key, so only the most recent display is kept
        // for each profile.
        SharePreferenceUtils.putObject(
            key,
            announcementsProfile,
            ANNOUNCEMENTS_SHARED_FILE
        )
        LogUtils.i(
            tag,
            "putSharedData key = $key announcementsProfile = $announcementsProfile"
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(activity: Activity) {
        // Every load creates a new WebView and destroys the one it replaces. Reading webView
        // before the first load throws, because it is lateinit.
        if (this::webView.isInitialized) webView.destroy()
        webView = TransparentWebView(activity)
        webView.setTransparent(true)
        // 配置WebView设置
        webView.configureSettings()
        // 配置cookie
        webView.configureCookies()
        // This is a static call, so it turns off content debugging for every WebView in the
        // process, not just this one.
        WebView.setWebContentsDebuggingEnabled(false)

        // 设置JavaScript接口
        webView.setupJavaScriptInterface(activity) {
        }
    }

    /// 加载公告
    internal fun loadAnnouncements(
        activity: Activity,
        url: String,
        width: Int,
        height: Int,
        profile: String?,
        level: Int?
    ) {
        // The dialog is shown before the WebView is created. In the code here, the only dismiss
        // call is in the failure branch of onPageFinished.
        LoadingDialogUtil.show(500)
        initWebView(activity)
        // The flag is reset only after initWebView has replaced the old WebView, so the new load
        // does not inherit the previous load's failure.
        webViewLoadFailed = false
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                LogUtils.i(tag, "onPageFinished = $url ")
                // 此处避免出现加载失败后发出回调，并弹框，同时页面空白
                if (webViewLoadFailed) {
                    LoadingDialogUtil.dismiss()
                    LogUtils.i(tag, "webViewLoadFailed")
                    return
                }
                // 将识别后的配置项传递给活动
                Intent(activity, AnnouncementsActivity::class.java).apply {
                    // This is the URL reported by onPageFinished, which can differ from the
                    // requested one after a redirect. width and height are passed under ratio
                    // keys.
                    putExtra("url", url)
                    putExtra("widthRatio", width)
                    putExtra("heightRatio", height)
                }.also {
                    activity.startSafeActivity(it)
                }
                // 在成功弹出公告后，记录弹出时间戳,与弹出级别
                putSharedData(profile, level)
                Callback.onOpenAnnouncements()
                // 成功弹出后，移除Listener，避免影响WebView
                webView.webViewClient = object : WebViewClient() {}
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                LogUtils.d(
                    tag,
                    "isForMainFrame = ${request?.isForMainFrame} \n requestUrl = ${request?.url} \n error = ${error?.errorCode}  ${error?.description} "
                )
                // Errors from subresources or subframes do not fail the announcement. A null
                // request is treated as a main-frame error.
                if (request != null && !request.isForMainFrame) {
                    LogUtils.i(tag, "SubFrame load error (ignorable): URL: ${request.url?.host}")
                    return
                }
                // ERROR_UNKNOWN is only a logged placeholder for a null error.
                val code = error?.errorCode ?: ERROR_UNKNOWN
                val description = error?.description
                LogUtils.e(
                    tag,
                    "onReceivedError = code $code description $description"
                )
                // The error carries the address that was requested, not the address of the failing
                // request.
                val exception = InternalError(NetWorkError(url))
                Callback.onOpenAnnouncementsFail(exception)
                // This does not stop the load. onPageFinished still runs and, with this flag set,
                // only dismisses the loading dialog.
                webViewLoadFailed = true
            }
        }
        webView.loadUrl(url)
    }

    /**
     * For example, profile "vip" maps to the key "vip", while null or an empty profile maps to
     * ANNOUNCEMENTS_PROFILE.
     */
    private fun getSharedKey(profile: String?) = profile.takeUnless {
        it.isNullOrEmpty()
    } ?: ANNOUNCEMENTS_PROFILE

}
