package com.privetec.sdk.combo.model

/**
 * The scene inside the target app a share goes to.
 */
enum class ShareScene {
    WEIXIN_SESSION,
    WEIXIN_TIMELINE,
    WEIXIN_FAVORITE,
    DOUYIN_EDIT,
    DOUYIN_PUBLISH,
    DOUYIN_CONTACTS,
    QQ,
    QQ_QZONE,
}
