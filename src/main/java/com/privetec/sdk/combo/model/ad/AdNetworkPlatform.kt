package com.privetec.sdk.combo.model.ad

/**
 * 广告网络平台，用于表示广告请求结果枚举值
 */
enum class AdNetworkPlatform {
    /** 穿山甲 */
    CSJ,

    /** 广点通（优量汇） */
    TENCENT,

    /** 快手 */
    KUAISHOU,

    /** 百度 */
    BAIDU,

    /** OPPO */
    OPPO,

    /** VIVO*/
    VIVO,

    /** 小米 */
    XIAOMI,

    /** 华为*/
    HUAWEI,

    /** 荣耀 */
    HONOR,

    /** 4399 */
    M4399,

    /** 未知 */
    UNKNOWN
}
