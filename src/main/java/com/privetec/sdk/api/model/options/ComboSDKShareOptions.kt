/*
 * Share requests come in three kinds, image, video and link, each a subclass of one sealed base,
 * so handling code can match on the exact kind with no else branch. Every kind defaults its target
 * to SYSTEM and leaves scene and text null. Title and URL fields that are not nullable default to
 * empty.
 */
package com.privetec.sdk.api.model.options

/**
 * Share options arrive with their keys' first letters lowercased, and target and scene as the integer codes the
 * wrapper's deserializers map.
 */
sealed class ComboSDKShareOptions {
    /**
     * The destination is never null; every subclass defaults it to SYSTEM.
     */
    abstract val target: ComboSDKShareTarget
    /**
     * Null unless given; the subclasses never fill it in themselves.
     */
    abstract val scene: ComboSDKShareScene?
    abstract val text: String?
}

/**
 * Needs only imageUrl, which stays empty when absent; a title is not nullable here, unlike for
 * links.
 */
data class ComboSDKImageShareOptions(
    override val target: ComboSDKShareTarget = ComboSDKShareTarget.SYSTEM,
    override val scene: ComboSDKShareScene? = null,
    override val text: String? = null,
    val title: String = "",
    val imageUrl: String = "",
    val hashtag: String? = null,
) : ComboSDKShareOptions()

data class ComboSDKVideoShareOptions(
    override val target: ComboSDKShareTarget = ComboSDKShareTarget.SYSTEM,
    override val scene: ComboSDKShareScene? = null,
    override val text: String? = null,
    val title: String = "",
    val videoUrl: String = "",
    val videoCoverUrl: String? = null,
    val hashtag: String? = null,
) : ComboSDKShareOptions()

/**
 * This is the one kind whose title may be null.
 */
data class ComboSDKLinkShareOptions(
    override val target: ComboSDKShareTarget = ComboSDKShareTarget.SYSTEM,
    override val scene: ComboSDKShareScene? = null,
    override val text: String? = null,
    val title: String? = null,
    val linkUrl: String = "",
    val linkCoverUrl: String? = null,
) : ComboSDKShareOptions()

/**
 * Seven destinations; the base class requires one on every request.
 */
enum class ComboSDKShareTarget {
    SYSTEM, TAPTAP, AGORA, WEIXIN, WEIBO, DOUYIN, QQ
}

/**
 * Scenes are grouped by name prefix under WEIXIN, DOUYIN and QQ.
 */
enum class ComboSDKShareScene {
    WEIXIN_SESSION, WEIXIN_TIMELINE, WEIXIN_FAVORITE, DOUYIN_EDIT, DOUYIN_PUBLISH, DOUYIN_CONTACTS, QQ, QQ_QZONE
}
