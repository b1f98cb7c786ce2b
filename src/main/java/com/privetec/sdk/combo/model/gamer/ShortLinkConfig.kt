package com.privetec.sdk.combo.model.gamer

import com.google.gson.annotations.SerializedName

/**
 * 短链配置
 *
 * @property gameId 游戏ID
 * @property linkType 链接类型
 * @property openWith 打开方式
 * @property isShowNavigationBar 是否显示导航栏
 * @property orientation 屏幕旋转方向，默认为空串
 * @property requiredGameData 用户操作短链之前必须上报的游戏数据事件
 */
data class ShortLinkConfig(
    @SerializedName("game_id")
    val gameId: String = "",

    @SerializedName("link_type")
    val linkType: LinkType = LinkType.EVENT,

    @SerializedName("open_with")
    val openWith: OpenWith = OpenWith.Webview,

    @SerializedName("show_navigation_bar")
    val isShowNavigationBar: Boolean = true,

    @SerializedName("orientation")
    val orientation: String = "",

    @SerializedName("required_game_data")
    val requiredGameData: List<String> = emptyList(),
)
