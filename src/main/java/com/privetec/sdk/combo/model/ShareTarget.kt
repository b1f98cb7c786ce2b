package com.privetec.sdk.combo.model

/**
 * Where a share goes. SYSTEM is the Android share sheet; the others are share modules.
 */
enum class ShareTarget {
    SYSTEM,
    TAPTAP,
    AGORA,
    WEIXIN,
    WEIBO,
    DOUYIN,
    QQ,
}
