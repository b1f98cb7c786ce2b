/*
 * Builds Weibo share messages from the SDK's text, image and video options and sends them through
 * an IWBAPI receiver. Each public extension fills a TextObject with the option text, or with the
 * configured default text when that is blank. It then adds any media object, attaches an optional
 * super-group from global parameters, and calls shareMessage. Local file paths become URIs, as
 * content URIs through a FileProvider on Android N and later, and the com.sina.weibo package is
 * granted read permission on them before sharing. Configuration values are read from
 * GlobalParameters on every access and are not cached.
 */
package com.privetec.sdk.weibo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.privetec.sdk.combo.model.share.ImageShareOptions
import com.privetec.sdk.combo.model.share.TextShareOptions
import com.privetec.sdk.combo.model.share.VideoShareOptions
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.sina.weibo.sdk.api.MultiImageObject
import com.sina.weibo.sdk.api.SuperGroupObject
import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.VideoSourceObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.openapi.IWBAPI
import java.io.File

object ShareUtils {

    fun IWBAPI.shareText(activity: Activity, options: TextShareOptions) {
        val textObject = TextObject()
        textObject.text = getPublishText(options.text)
        val message = WeiboMultiMessage()
        message.textObject = textObject
        message.setSuperGroup()
        shareMessage(activity, message, true)
    }

    fun IWBAPI.shareImage(activity: Activity, options: ImageShareOptions) {
        val textObject = TextObject()
        textObject.text = getPublishText(options.text)
        val imageURIList = ArrayList<Uri>()
        // A missing file yields null, so the image list stays empty and the message is still sent
        // with its text and an empty image list.
        activity.getWeiboFileUri(options.imageUrl)?.let {
            imageURIList.add(it)
        }
        // 多图对象
        val multiImageObject = MultiImageObject()
        multiImageObject.imageList = imageURIList

        val message = WeiboMultiMessage()
        message.textObject = textObject
        message.multiImageObject = multiImageObject
        message.setSuperGroup()
        shareMessage(activity, message, true)
    }

    fun IWBAPI.shareVideo(activity: Activity, options: VideoShareOptions) {
        val textObject = TextObject()
        textObject.text = getPublishText(options.text)

        val videoObject = VideoSourceObject()
        // videoPath is null when the file does not exist, and the message is still sent.
        videoObject.videoPath = activity.getWeiboFileUri(options.videoUrl)
        val message = WeiboMultiMessage()
        message.textObject = textObject
        message.videoSourceObject = videoObject
        message.setSuperGroup()
        shareMessage(activity, message, true)
    }

    private fun getPublishText(text: String?): String {
        // Null, empty or whitespace-only text falls back to weibo_default_text; for example "  "
        // becomes the default text, while "hi" is kept.
        return text?.takeIf { it.isNotBlank() } ?: weiboDefaultText
    }

    private fun WeiboMultiMessage.setSuperGroup(): WeiboMultiMessage {
        // With both values blank no SuperGroupObject is attached; if only the group name is set,
        // the object carries sgName and leaves secName unset.
        if (weiboSuperGroup.isBlank() && weiboSuperGroupSection.isBlank()) {
            return this
        }
        val group = SuperGroupObject()
        if (!weiboSuperGroup.isBlank()) {
            group.sgName = weiboSuperGroup
        }
        if (!weiboSuperGroupSection.isBlank()) {
            group.secName = weiboSuperGroupSection
        }
        superGroupObject = group
        return this
    }

    private val weiboDefaultText: String
        get() = GlobalParameters.getStringValue("weibo_default_text")

    private val weiboSuperGroup: String
        get() = GlobalParameters.getStringValue("weibo_super_group")

    private val weiboSuperGroupSection: String
        get() = GlobalParameters.getStringValue("weibo_super_group_section")

    /**
     * fileName is treated as a local file path; a path that does not exist returns null before any
     * permission is granted.
     */
    private fun Context.getWeiboFileUri(fileName: String): Uri? {
        val file = File(fileName)
        if (!file.exists()) {
            return null
        }

        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 第二个参数即为在AndroidManifest.xml中配置的authorities
            FileProvider.getUriForFile(this, "$packageName.wbsdk.fileprovider", file)
        } else {
            Uri.fromFile(file)
        }

        // Grants read access so that the Weibo app can open the URI it receives.
        grantUriPermission("com.sina.weibo", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return uri
    }

}
