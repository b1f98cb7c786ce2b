/*
 * Builds WeChat share messages for text, image, video and link options and sends them through an
 * IWXAPI receiver. Each public method fills a WXMediaMessage and hands it to sendMsg. sendMsg
 * wraps the message in a SendMessageToWX.Req, maps the scene and sets Weixin.clickShareWeixin
 * before sending. Blank text falls back to the configured default text, and which of title or
 * description gets that fallback depends on whether the scene is the timeline. Thumbnails are read
 * from local files, scaled to 100x100 and compressed toward 100 KB.
 */
package com.privetec.sdk.weixin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.privetec.sdk.combo.model.ShareScene
import com.privetec.sdk.combo.model.error.cause.operation.ShareError
import com.privetec.sdk.combo.model.share.ImageShareOptions
import com.privetec.sdk.combo.model.share.LinkShareOptions
import com.privetec.sdk.combo.model.share.TextShareOptions
import com.privetec.sdk.combo.model.share.VideoShareOptions
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.io.ByteArrayOutputStream
import java.io.File

internal object ShareUtils {
    fun IWXAPI.shareText(options: TextShareOptions) {
        val textObj = WXTextObject()
        // Both the text and the description go through getPublishText, so a null or blank
        // options.text makes both the default text.
        textObj.text = getPublishText(options.text)
        val msg = WXMediaMessage()
        msg.mediaObject = textObj
        msg.description = getPublishText(options.text)
        sendMsg(msg, options.scene)
    }

    fun IWXAPI.shareImage(activity: Activity, options: ImageShareOptions) {
        val imageObj = WXImageObject()
        // A missing file fails the share instead of sending "null" as the path.
        imageObj.imagePath = getWxFileUri(activity, options.imageUrl)?.toString()
            ?: return shareFail(ShareError(ShareError.ErrorType.IMAGE_URL_ERROR, "weixin", null, "分享内容不存在"))
        val msg = WXMediaMessage()
        // Image title and text are passed unchanged, with no default-text fallback.
        msg.title = options.title
        msg.mediaObject = imageObj
        msg.description = options.text
        sendMsg(msg, options.scene)
    }

    fun IWXAPI.shareVideo(options: VideoShareOptions) {
        printLog("VideoShareOptions:videoCoverUrl:${options.videoCoverUrl}")
        val videoObj = WXVideoObject()
        // The video URL is sent as given, unlike the image path, which becomes a content URI.
        videoObj.videoUrl = options.videoUrl
        val msg = WXMediaMessage()
        options.videoCoverUrl?.let {
            val thumb = toBitmap(File(it))
            // If the cover file is missing or cannot be decoded, toBitmap returns null and
            // thumbData is left null.
            msg.thumbData = thumb?.let { bmp -> bmpToByteArray(bmp) }
        }
        // Example: on WEIXIN_TIMELINE a blank title becomes the default text while the description
        // stays as given; on WEIXIN_SESSION the title stays and a blank description becomes the
        // default.
        msg.title = getTitle(options.title, options.scene)
        msg.description = getDescription(options.text, options.scene)
        msg.mediaObject = videoObj
        sendMsg(msg, options.scene)
    }

    fun IWXAPI.shareLink(options: LinkShareOptions) {
        printLog("LinkShareOptions:${options}")
        val webPage = WXWebpageObject()
        webPage.webpageUrl = options.linkUrl
        // The constructor sets webPage as the message's media object.
        val msg = WXMediaMessage(webPage)
        msg.title = getTitle(options.title, options.scene)
        msg.description = getDescription(options.text, options.scene)
        options.linkCoverUrl?.let {
            val thumb = toBitmap(File(it))
            msg.thumbData = thumb?.let { bmp -> bmpToByteArray(bmp) }
        }
        sendMsg(msg, options.scene)
    }

    private fun getPublishText(text: String?): String? {
        return if (text.isNullOrBlank()) getWeixinDefaultText() else text
    }

    private fun getWeixinDefaultText(): String {
        return GlobalParameters.getStringValue("weixin_default_text")
    }

    private fun bmpToByteArray(bmp: Bitmap): ByteArray {
        val scaledBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true)
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on this first encoding.
        scaledBmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
        var quality = 100
        // Integer division counts whole kilobytes: 102,399 bytes gives 99 and ends the loop, while
        // 103,424 bytes gives 101 and re-encodes. Each pass clears the stream and writes JPEG at
        // quality 90, then 80 and so on, clamped to 0..100.
        while (stream.toByteArray().size / 1024 > 100) {
            stream.reset()
            quality -= 10
            quality = quality.coerceIn(0, 100)
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        }
        return stream.toByteArray()
    }

    private fun toBitmap(file: File): Bitmap? {
        // BitmapFactory.decodeFile returns null when the file is missing or not a decodable image.
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    private fun IWXAPI.sendMsg(msg: WXMediaMessage, scene: ShareScene?) {
        val msgReq = SendMessageToWX.Req()
        // The current time in milliseconds, as a string, identifies this request.
        msgReq.transaction = System.currentTimeMillis().toString()
        msgReq.message = msg
        msgReq.scene = convertWxScene(scene)
        // The flag is set on every send, before sendReq, whatever scene is chosen.
        Weixin.clickShareWeixin = true
        sendReq(msgReq)
    }

    private fun convertWxScene(scene: ShareScene?): Int {
        return when (scene) {
            ShareScene.WEIXIN_SESSION -> SendMessageToWX.Req.WXSceneSession
            ShareScene.WEIXIN_TIMELINE -> SendMessageToWX.Req.WXSceneTimeline
            ShareScene.WEIXIN_FAVORITE -> SendMessageToWX.Req.WXSceneFavorite
            else -> SendMessageToWX.Req.WXSceneTimeline
        }
    }

    private fun getTitle(title: String?, scene: ShareScene?): String? {
        return if (scene == ShareScene.WEIXIN_TIMELINE) getPublishText(title) else title
    }

    private fun getDescription(text: String?, scene: ShareScene?): String? {
        return if (scene == ShareScene.WEIXIN_TIMELINE) text else getPublishText(text)
    }

    private fun getWxFileUri(context: Context, filePath: String): Uri? {
        val file = File(filePath)
        if (!file.exists()) {
            // Returning null here makes shareImage report IMAGE_URL_ERROR.
            return null
        }
        var uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and above, a content URI is used. getUriForFile needs a FileProvider
            // registered under this authority and throws otherwise.
            FileProvider.getUriForFile(
                context,
                context.packageName + ".combo.weixin.provider",
                file
            )
        } else {
            Uri.fromFile(file)
        }
        // Grants WeChat's package read access so it can open the URI.
        context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return uri
    }
}
