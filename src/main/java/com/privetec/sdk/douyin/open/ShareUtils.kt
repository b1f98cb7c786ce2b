/*
 * Sends image and video shares from an Activity to Douyin through the DouYinOpenApi extension
 * functions, choosing the flow from options.scene. The edit scene builds a Share.Request straight
 * away. The publish scene first checks that the installed app supports direct publishing. The
 * contacts scene is accepted only for images and needs contact-sharing support. Each send sets
 * DouyinOpen.clickShareDouyinOpen first. Each local media file is turned into a URI that both
 * Douyin packages may read. Scenes that are rejected or unsupported go to shareFail with a
 * ShareError on the "douyin_open" channel.
 */
package com.privetec.sdk.douyin.open

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import com.bytedance.sdk.open.aweme.base.ImageObject
import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.aweme.base.ShareParam
import com.bytedance.sdk.open.aweme.base.TitleObject
import com.bytedance.sdk.open.aweme.base.VideoObject
import com.bytedance.sdk.open.aweme.base.openentity.HashtagTitleMarker
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.ShareToContact
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import com.privetec.sdk.combo.model.ShareScene
import com.privetec.sdk.combo.model.error.cause.operation.ShareError
import com.privetec.sdk.combo.model.share.ImageShareOptions
import com.privetec.sdk.combo.model.share.VideoShareOptions
import com.privetec.sdk.combo.parmeters.GlobalParameters

import java.io.File
import java.util.ArrayList

internal object ShareUtils {

    /**
     * Both the full app and the lite app get read grants in getDouyinFileUri, so either one can
     * open the shared file.
     */
    private const val PACKAGE_NAME_DOUYIN = "com.ss.android.ugc.aweme"
    private const val PACKAGE_NAME_DYLITE = "com.ss.android.ugc.aweme.lite"

    /**
     * 分享图片到抖音
     */
    fun DouYinOpenApi.shareImage(activity: Activity, options: ImageShareOptions) {
        // The edit scene skips the version check that publishing needs, even though both use
        // shareImageToPublish.
        when (options.scene) {
            ShareScene.DOUYIN_EDIT -> {
                //编辑页面
                shareImageToPublish(activity, options)
            }

            ShareScene.DOUYIN_PUBLISH -> {
                //图文/视频发布
                checkIsAppSupportToPublishAndShare {
                    shareImageToPublish(activity, options)
                }
            }

            // Contact sharing uses a ShareToContact.Request, which carries no title text or
            // hashtag.
            ShareScene.DOUYIN_CONTACTS -> {
                //分享好友
                checkIsAppSupportShareToContactsAndShare {
                    shareImageToContact(activity, options)
                }
            }

            else -> {
                //未支持场景
                shareFail(
                    ShareError(
                        type = ShareError.ErrorType.SCENE_NOT_SUPPORT,
                        channel = "douyin_open",
                        message = "Scene 传入错误.scene:${options.scene}"
                    )
                )
            }
        }
    }

    /**
     * 分享视频到抖音
     */
    fun DouYinOpenApi.shareVideo(activity: Activity, options: VideoShareOptions) {
        when (options.scene) {
            ShareScene.DOUYIN_EDIT -> {
                //编辑页面
                shareVideoToPublish(activity, options)
            }

            ShareScene.DOUYIN_PUBLISH -> {
                //图文/视频发布
                checkIsAppSupportToPublishAndShare {
                    shareVideoToPublish(activity, options)
                }
            }

            // Videos are always rejected for contacts, before any version check runs.
            ShareScene.DOUYIN_CONTACTS -> {
                //分享好友
                shareFail(
                    ShareError(
                        type = ShareError.ErrorType.SCENE_NOT_SUPPORT,
                        channel = "douyin_open",
                        message = "视频不支持分享好友"
                    )
                )
            }

            else -> {
                //未支持场景
                shareFail(
                    ShareError(
                        type = ShareError.ErrorType.SCENE_NOT_SUPPORT,
                        channel = "douyin_open",
                        message = "Scene 传入错误.scene:${options.scene}"
                    )
                )
            }
        }
    }

    /**
     * 抖音分享好友
     */
    internal fun DouYinOpenApi.shareImageToContact(
        activity: Activity,
        options: ImageShareOptions
    ) {
        // The flag is set before the request goes out, so it is already true when the share call
        // runs.
        DouyinOpen.clickShareDouyinOpen = true
        val request = ShareToContact.Request().apply {
            callerLocalEntry = DouYinEntryActivity::class.java.getCanonicalName()
            // If the image file does not exist, the media content holds an empty path list and the
            // request is still sent.
            mMediaContent = buildDouyinImageObject(options, activity)
        }
        shareToContacts(request)
    }


    /**
     * 分享图片到抖音编辑/发布页面
     */
    internal fun DouYinOpenApi.shareImageToPublish(
        activity: Activity,
        options: ImageShareOptions
    ) {
        DouyinOpen.clickShareDouyinOpen = true
        val request = Share.Request().apply {
            shareParam =
                getShareParam(
                    text = options.text,
                    hashtag = options.hashtag
                )
            callerLocalEntry = DouYinEntryActivity::class.java.getCanonicalName()
            // The current time in milliseconds serves as the request state string, so requests
            // made at different times carry different values.
            mState = System.currentTimeMillis().toString()
            mMediaContent = buildDouyinImageObject(options, activity)
            newShare = true
            // This is true only for the publish scene, so the edit scene sends the same request
            // with shareToPublish false.
            shareToPublish = options.scene == ShareScene.DOUYIN_PUBLISH
        }
        share(request)
    }

    /**
     * Both callers pass hashtag explicitly, so the empty-string default only matters for other
     * callers.
     */
    private fun getShareParam(text: String?, hashtag: String? = ""): ShareParam {
        return ShareParam().apply {
            titleObject = TitleObject().apply {
                // Null or blank text falls back to the global default text, which may itself be
                // null. For example, text "  " becomes null through ifBlank and then takes the
                // configured value.
                title = text?.ifBlank { null } ?: getDouyinOpenDefaultText()
                // A hashtag marker starting at 0 is always added. When no hashtag resolves, its
                // name is simply left unset.
                addMarker(HashtagTitleMarker().apply {
                    val hashtagString = getHashtag(hashtag)
                    hashtagString?.let {
                        name = it
                    }
                    start = 0
                })
            }
        }
    }

    /**
     * 读取全局配置的默认文案
     */
    private fun getDouyinOpenDefaultText(): String? {
        // The value comes from the global parameter key "douyin_open_default_text". It may be null
        // when not configured.
        return GlobalParameters.getStringValue("douyin_open_default_text")
    }

    /**
     * 读取全局配置 HashTag
     */
    private fun getHashtag(): String? {
        return GlobalParameters.getStringValue("douyin_open_hashtag")
    }

    /**
     * The tag is resolved in order: the caller's tag if it is not blank, then the global config,
     * then null. For example, tag "" with a config value of " " gives null, because a blank config
     * value is dropped too.
     */
    private fun getHashtag(tag: String?): String? {
        var hashtag: String? = tag
        if (hashtag.isNullOrBlank()) {
            hashtag = getHashtag()
            if (hashtag.isNullOrBlank()) {
                hashtag = null
            }
        }
        return hashtag
    }

    /**
     * 构建 MediaContent
     */
    private fun buildDouyinImageObject(
        options: ImageShareOptions,
        activity: Activity
    ): MediaContent {
        val imageObject = ImageObject()
        val localImagePath = ArrayList<String>()
        // At most one path is added, and only when the file exists on disk.
        getDouyinFileUri(activity, options.imageUrl)?.let {
            localImagePath.add(it)
        }
        imageObject.mImagePaths = localImagePath
        return MediaContent().apply {
            mMediaObject = imageObject
        }
    }

    /**
     * 发布视频
     */
    internal fun DouYinOpenApi.shareVideoToPublish(
        activity: Activity,
        options: VideoShareOptions
    ) {
        DouyinOpen.clickShareDouyinOpen = true
        val request = Share.Request().apply {
            shareParam = getShareParam(
                text = options.text,
                hashtag = options.hashtag
            )
            callerLocalEntry = DouYinEntryActivity::class.java.getCanonicalName()
            mState = System.currentTimeMillis().toString()
            mMediaContent = buildDouyinVideoObject(options, activity)
            newShare = true
            shareToPublish = options.scene == ShareScene.DOUYIN_PUBLISH
        }
        share(request)
    }

    /**
     * 构建视频 MediaContent
     */
    private fun buildDouyinVideoObject(
        options: VideoShareOptions,
        activity: Activity
    ): MediaContent {
        val videoObject = VideoObject()
        val localVideoPath = ArrayList<String>()
        // As with images, a missing video file leaves mVideoPaths empty rather than stopping the
        // share.
        getDouyinFileUri(activity, options.videoUrl)?.let {
            localVideoPath.add(it)
        }
        videoObject.mVideoPaths = localVideoPath
        return MediaContent().apply {
            mMediaObject = videoObject
        }
    }


    /**
     * 检查抖音版本是否支持发布.
     */
    private fun DouYinOpenApi.checkIsAppSupportToPublishAndShare(successBlock: () -> Unit) {
        //当前版本不支持直接发布
        if (!isAppSupportShareToPublish()) {
            // On failure the error is reported and successBlock is never run, so no request is
            // built.
            shareFail(
                ShareError(
                    type = ShareError.ErrorType.APP_VERSION_NOT_SUPPORT,
                    channel = "douyin_open",
                    message = "当前抖音版本不支持直接发布.抖音版本需大于 14.8.0"
                )
            )
            return
        }
        successBlock.invoke()
    }


    private fun DouYinOpenApi.checkIsAppSupportShareToContactsAndShare(successBlock: () -> Unit) {
        //当前版本不支持分享好友
        if (!isAppSupportShareToContacts()) {
            // This has the same shape as the publish check, but it tests
            // isAppSupportShareToContacts instead.
            shareFail(
                ShareError(
                    type = ShareError.ErrorType.APP_VERSION_NOT_SUPPORT,
                    channel = "douyin_open",
                    message = "当前抖音版本不支持分享好友.抖音版本需大于11.4.0"
                )
            )
            return
        }
        successBlock.invoke()
    }

    /**
     * 获取抖音可见外部 Uri
     */
    private fun getDouyinFileUri(context: Context, filePath: String): String? {
        // filePath is treated as a local filesystem path. A missing file returns null, and callers
        // then leave it out of the path list.
        val file = File(filePath)
        if (!file.exists()) {
            return null
        }
        // On API 24 and later a content URI is built from the FileProvider authority packageName +
        // ".combo.douyin.provider", so a provider with that authority must be declared. Handing a
        // plain file URI to another app there raises FileUriExposedException. Older versions use a
        // file URI.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".combo.douyin.provider",
                file
            )
        } else {
            Uri.fromFile(file)
        }
        // Read permission is granted to each Douyin package separately, because the receiving app
        // is not known in advance.
        context.grantUriPermission(PACKAGE_NAME_DOUYIN, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.grantUriPermission(
            PACKAGE_NAME_DYLITE,
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        // The URI's string form is what goes into the SDK's path lists, not the raw file path.
        return uri.toString()
    }
}
