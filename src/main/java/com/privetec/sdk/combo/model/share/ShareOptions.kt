package com.privetec.sdk.combo.model.share

import com.privetec.sdk.combo.model.ShareScene
import com.privetec.sdk.combo.model.ShareTarget

/**
 * What to share and where.
 * @property target the app or the system share sheet to share to
 * @property scene the scene inside the target app, if it has several
 * @property text the text that goes with the share
 */
abstract class ShareOptions {
    abstract val target: ShareTarget
    abstract val scene: ShareScene?
    abstract val text: String?
}

data class TextShareOptions(
    override val target: ShareTarget,
    override val scene: ShareScene? = null,
    val title: String? = null,
    override val text: String? = null,
) : ShareOptions()

/**
 * @property imagePath path of a local image, for imageType PATH
 * @property imageByteArray the image's bytes, for imageType BYTE_ARRAY
 */
data class ImageShareOptions(
    override val target: ShareTarget,
    override val scene: ShareScene? = null,
    val title: String = "",
    override val text: String? = null,
    val imageType: ShareImageType = ShareImageType.PATH,
    val imagePath: String? = null,
    val imageByteArray: ByteArray? = null,
    val hashtag: String? = null,
) : ShareOptions() {
    /**
     * The local image the share modules send: the image path, "" when there is none.
     */
    val imageUrl: String get() = imagePath.orEmpty()
}

/**
 * @property videoUrl a local path or a web address of the video
 */
data class VideoShareOptions(
    override val target: ShareTarget,
    override val scene: ShareScene? = null,
    val title: String = "",
    override val text: String? = null,
    val videoUrl: String = "",
    val videoCoverUrl: String? = null,
    val hashtag: String? = null,
) : ShareOptions()

data class LinkShareOptions(
    override val target: ShareTarget,
    override val scene: ShareScene? = null,
    val title: String? = null,
    override val text: String? = null,
    val linkUrl: String? = null,
    val linkCoverUrl: String? = null,
) : ShareOptions()

/**
 * How ImageShareOptions carries its image.
 */
enum class ShareImageType {
    PATH,
    BYTE_ARRAY,
}

/**
 * There is a text or a title to share.
 */
fun TextShareOptions.isContentsValid(): Boolean = !(text.isNullOrBlank() && title.isNullOrBlank())

/**
 * An image path is given; the file itself is not checked.
 */
fun ImageShareOptions.isImageUrlValid(): Boolean = imageUrl.isNotBlank()

/**
 * A video path or address is given; it is not checked further.
 */
fun VideoShareOptions.isVideoUrlValid(): Boolean = videoUrl.isNotBlank()

fun LinkShareOptions.isLinkUrlValid(): Boolean = !linkUrl.isNullOrBlank()
