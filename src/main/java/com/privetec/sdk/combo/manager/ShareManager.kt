/*
 * Routes a share request either to the Android share chooser or to every loaded share module, and
 * reports the outcome through Callback. share picks a handler by the options subtype, and each
 * handler splits on whether the target is SYSTEM. Non-system requests go to each IShare in
 * shareMap; if the map is empty, the handler reports an InvalidArgumentsError. loadModules must
 * run before any non-system share because shareMap is lateinit. It also registers this object on
 * Bus, so results that modules post arrive in onShareSuccess and onShareFail until onDestroy
 * unregisters it.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import com.privetec.sdk.combo.Callback
import com.privetec.sdk.combo.interfaces.IShare
import com.privetec.sdk.combo.model.Module
import com.privetec.sdk.combo.model.ShareFailMessage
import com.privetec.sdk.combo.model.ShareSuccessMessage
import com.privetec.sdk.combo.model.ShareTarget
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.cause.InvalidArgumentsError
import com.privetec.sdk.combo.model.share.ImageShareOptions
import com.privetec.sdk.combo.model.share.LinkShareOptions
import com.privetec.sdk.combo.model.share.ShareImageType
import com.privetec.sdk.combo.model.share.ShareOptions
import com.privetec.sdk.combo.model.share.TextShareOptions
import com.privetec.sdk.combo.model.share.VideoShareOptions
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.io.IOException
import java.util.EnumMap

internal object ShareManager {

    private const val tag = "ShareManager"

    /**
     * Reading this before loadModules throws UninitializedPropertyAccessException. EnumMap
     * iterates in Module declaration order, so modules are called in that order.
     */
    lateinit var shareMap: EnumMap<Module, IShare>

    /**
     * Replaces any earlier map, then subscribes this object to Bus so module result events reach
     * the handlers below.
     */
    internal fun loadModules(shareMap: EnumMap<Module, IShare>) {
        this.shareMap = shareMap
        Bus.register(this)
    }

    /**
     * Any other ShareOptions subtype fails at once, reporting "options" as the argument and the
     * runtime class name as the value.
     */
    fun share(activity: Activity, options: ShareOptions) {
        if (options is ImageShareOptions) {
            imageShare(activity, options)
        } else if (options is VideoShareOptions) {
            videoShare(activity, options)
        } else if (options is LinkShareOptions) {
            linkShare(activity, options)
        } else if (options is TextShareOptions) {
            textShare(activity, options)
        } else {
            // 未知, 说明无法处理
            callShareFail("options", options.javaClass.name)
        }
    }

    private fun linkShare(activity: Activity, options: LinkShareOptions) {
        // In the non-system branch, takeUnless yields null only for an empty map, and forEach
        // returns Unit. So the fail call runs only when no module is loaded, and it reports the
        // target, not the options. With two modules loaded, both receive the same request.
        when (options.target) {
            // target 为系统时，向系统请求分享链接
            ShareTarget.SYSTEM -> {
                systemShareLinkUrl(activity, options)
            }
            else -> {
                // 交由已加载的分享模块处理
                this.shareMap.takeUnless { it.isEmpty() }
                    ?.forEach { (_, shareInterface) ->
                        shareInterface.shareLink(activity, options)
                    }
                    ?: callShareFail("options.target", options.target.toString())
            }
        }
    }

    /**
     * Video has no system path: a SYSTEM target always fails, and other targets follow the same
     * module fan-out as linkShare.
     */
    private fun videoShare(activity: Activity, options: VideoShareOptions) {
        when (options.target) {
            ShareTarget.SYSTEM -> {
                // 系统暂不支持分享视频, 请求 Fail
                callShareFail("options", "VideoShareOptions")
            }
            else -> {
                // 交由已加载的分享模块处理
                this.shareMap.takeUnless { it.isEmpty() }
                    ?.forEach { (_, shareInterface) ->
                        shareInterface.shareVideo(activity, options)
                    }
                    ?: callShareFail("options.target", options.target.toString())
            }
        }
    }

    /**
     * For non-system targets, BYTE_ARRAY options with bytes are first written synchronously, on
     * the calling thread, to cacheDir as "share_" plus the current millis. Modules then get a PATH
     * copy pointing at that file. BYTE_ARRAY options with null bytes pass through unchanged.
     */
    private fun imageShare(activity: Activity, options: ImageShareOptions) {
        when (options.target) {
            ShareTarget.SYSTEM -> {
                systemShareImage(activity, options)
            }
            else -> {
                // The share modules read the image from its path, so image bytes reach them as a file.
                val moduleOptions = options.imageByteArray?.takeIf { options.imageType == ShareImageType.BYTE_ARRAY }
                    ?.let { bytes ->
                        val imageFile = File(activity.cacheDir, "share_${System.currentTimeMillis()}").apply { writeBytes(bytes) }
                        options.copy(imageType = ShareImageType.PATH, imagePath = imageFile.path)
                    } ?: options
                // Modules receive the converted options, while a failure still reports the
                // original target.
                this.shareMap.takeUnless { it.isEmpty() }
                    ?.forEach { (_, shareInterface) ->
                        shareInterface.shareImage(activity, moduleOptions)
                    }
                    ?: callShareFail("options.target", options.target.toString())
            }
        }
    }

    private fun textShare(activity: Activity, options: TextShareOptions) {
        when (options.target) {
            ShareTarget.SYSTEM -> {
                systemShareText(activity, options)
            }
            else -> {
                // 交由已加载的分享模块处理
                this.shareMap.takeUnless { it.isEmpty() }
                    ?.forEach { (_, shareInterface) ->
                        shareInterface.shareText(activity, options)
                    }
                    ?: callShareFail("options.target", options.target.toString())
            }
        }
    }


    /**
     * Failures raised here are sent to ErrorTrackingManager before the client callback, and both
     * run on the caller's thread.
     */
    internal fun callShareFail(argument: String, value: String) {
        val error = Errors.create(
            InvalidArgumentsError(
                argument = argument,
                value = value
            )
        )
        ErrorTrackingManager.captureException(error)
        Callback.onShareFail(error)
    }

    /**
     * The subject and the chooser title both come from options.title.
     */
    private fun systemShareText(activity: Activity, options: TextShareOptions) {
        LogUtils.d({ tag }, { "call Android system shareText. [$options]" })

        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, options.title)
            putExtra(Intent.EXTRA_TEXT, options.text)
        }
        activity.startActivity(Intent.createChooser(shareIntent, options.title))
        // Success is reported as soon as the chooser is started, not when the user picks or
        // completes a share.
        Callback.onShareSuccess()
    }

    /**
     * Returns at once. File checks and the byte write run in a new IO coroutine not tied to the
     * activity's lifecycle, and every callback and startActivity is switched back to Main.
     */
    private fun systemShareImage(activity: Activity, options: ImageShareOptions) {
        LogUtils.d({ tag }, { "call Android system shareImage. [$options]" })
        CoroutineScope(Dispatchers.IO).launch {
            when (options.imageType) {
                ShareImageType.PATH -> {
                    if (options.imagePath == null) {
                        // 没有传递 imagePath, 请求 Fail
                        withContext(Dispatchers.Main) {
                            // imagePath is null here, so the reported value is the string "null".
                            callShareFail("imagePath", options.imagePath.toString())
                        }
                        return@launch
                    }
                    val imageFile = File(options.imagePath)
                    // A missing file fails before FileProvider is asked, since getUriForFile needs
                    // a real file.
                    if (!imageFile.exists()) {
                        // image 文件不存在, 请求 Fail
                        withContext(Dispatchers.Main) {
                            callShareFail("imagePath", options.imagePath)
                        }
                        return@launch
                    }
                    withContext(Dispatchers.Main) {
                        val shareIntent = Intent().apply {
                            action = Intent.ACTION_SEND
                            type = "image/*"
                            // The authority is the package name plus ".fileProvider"; it must
                            // match a FileProvider declared for a directory holding the file, or
                            // getUriForFile throws IllegalArgumentException.
                            putExtra(
                                Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(
                                    activity,
                                    activity.packageName + ".fileProvider",
                                    imageFile
                                )
                            )
                        }
                        activity.startActivity(Intent.createChooser(shareIntent, options.title))
                        Callback.onShareSuccess()
                    }
                }
                ShareImageType.BYTE_ARRAY -> {
                    if (options.imageByteArray == null) {
                        // 没有传递 imageByteArray, 请求 Fail
                        withContext(Dispatchers.Main) {
                            callShareFail("imageByteArray", options.imageByteArray.toString())
                        }
                        return@launch
                    }
                    // Unlike the module path, which uses cacheDir, the system path writes into the
                    // app-specific external Pictures directory.
                    val cachePath =
                        activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path
                    val imageFile = File("$cachePath${File.separator}${System.currentTimeMillis()}")
                    if (!imageFile.exists()){
                        imageFile.createNewFile()
                    }
                    val outputStream = withContext(Dispatchers.IO) {
                        imageFile.outputStream()
                    }
                    // The stream is closed before the chooser starts, so the full byte array is on
                    // disk when a target reads it. A failed write (storage full) closes it too and
                    // fails the share.
                    try {
                        outputStream.use {
                            it.write(options.imageByteArray)
                            it.flush()
                        }
                    } catch (e: IOException) {
                        withContext(Dispatchers.Main) {
                            // This error goes straight to Callback without passing through
                            // ErrorTrackingManager, unlike callShareFail.
                            Callback.onShareFail(Errors.create(e))
                        }
                        return@launch
                    }

                    withContext(Dispatchers.Main) {
                        val shareIntent = Intent().apply {
                            action = Intent.ACTION_SEND
                            type = "image/*"
                            putExtra(
                                Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(
                                    activity,
                                    activity.packageName + ".fileProvider",
                                    imageFile
                                )
                            )
                        }
                        // The chooser starts only after the file write finished, so the URI points
                        // at complete data.
                        activity.startActivity(Intent.createChooser(shareIntent, options.title))
                        Callback.onShareSuccess()
                    }
                }
            }
        }
    }

    private fun systemShareLinkUrl(activity: Activity, options: LinkShareOptions) {
        LogUtils.d({ tag }, { "call Android system shareLinkUrl. [$options]" })
        // 组合 title text link url
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, options.title)
            putExtra(Intent.EXTRA_TEXT, "${options.text}\n${options.linkUrl}")
        }
        activity.startActivity(Intent.createChooser(shareIntent, options.title))
        Callback.onShareSuccess()
    }

    /**
     * 返回支持分享的渠道列表
     */
    private val cacheAvailableShareTargetsList by lazy {
        arrayListOf<ShareTarget>().apply {
            this.add(ShareTarget.SYSTEM)
        }
    }

    /**
     * Every read returns the same mutable list, so a caller that changes it changes what later
     * callers see.
     */
    val availableShareTargets: ArrayList<ShareTarget>
        get() = cacheAvailableShareTargetsList

    /**
     * 分享成功回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShareSuccess(event: ShareSuccessMessage) {
        LogUtils.i({ tag }, { "share success." })
        Callback.onShareSuccess()
    }

    /**
     * 分享失败回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShareFail(event: ShareFailMessage) {
        // The error arrives already built from the module, so it is tracked and forwarded as is
        // rather than wrapped in InvalidArgumentsError.
        LogUtils.e({ tag }, { "share fail: event:[${event.error}]" })
        ErrorTrackingManager.captureException(event.error)
        Callback.onShareFail(event.error)
    }

    fun onDestroy() {
        LogUtils.d({ tag }, { "onDestroy" })
        // After this, module result events no longer reach Callback, though shareMap stays set and
        // share still dispatches to the modules.
        Bus.unregister(this)
    }

}
