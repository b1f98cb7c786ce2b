/*
 * Enumerates the combo modules, pairing each with a short lowercase moduleName and a fully
 * qualified className string. The class names are plain strings, so the compiler never checks that
 * those classes exist or stay where they are named. Entries cover account platforms, ads and
 * analytics modules, the UPUSH push family and social logins, and IdP.toModule maps each account
 * provider onto one of them.
 */
package com.privetec.sdk.combo.model

/**
 * Combo模块，包含第三方模块和Seayoo模块；
 */
enum class Module(val moduleName: String, val className: String) {
    /**
     * This moduleName, like that of every platform that also appears in IdP, equals the domain
     * string of the IdP mapped to it; IdP.toModule links the two enums by constant, not by
     * comparing these strings.
     */
    PRIVETEC_ACCOUNT("privetec_account", "com.privetec.sdk.seayooaccount.PrivetecAccount"),
    XIAOMI("xiaomi", "com.privetec.sdk.xiaomi.Xiaomi"),
    HUAWEI("huawei", "com.privetec.sdk.huawei.HuaWei"),
    THINKING_DATA("thinking_data", "com.privetec.sdk.tinkingdata.ThinkingData"),
    SENTRY("sentry", "com.privetec.sdk.sentry.SentryTracking"),
    PRIVETEC_STORE("privetec_store", "com.privetec.sdk.seayoostore.PrivetecStore"),
    TOP_ON("topon", "com.privetec.sdk.topon.TopOn"),
    VIVO("vivo", "com.privetec.sdk.vivo.Vivo"),
    TAPTAP("taptap", "com.privetec.sdk.taptap.TapTap"),
    UC("uc", "com.privetec.sdk.uc.UC"),
    OPPO("oppo", "com.privetec.sdk.oppo.Oppo"),
    /**
     * The moduleName is "4399" while the constant carries a leading M, since a Kotlin identifier
     * cannot start with a digit.
     */
    M4399("4399", "com.privetec.sdk.m4399.M4399"),
    M4399_ADS("4399_ads", "com.privetec.sdk.m4399.ads.M4399Ads"),
    HONOR("honor", "com.privetec.sdk.honor.Honor"),
    HUAWEI_ADS("huawei_ads", "com.privetec.sdk.huawei.ads.HuaWeiAds"),
    BILIBILI("bilibili", "com.privetec.sdk.bilibili.BiliBili"),
    XIAOMI_ADS("xiaomi_ads", "com.privetec.sdk.xiaomi.ads.XiaomiAds"),
    VIVO_ADS("vivo_ads", "com.privetec.sdk.vivo.ads.VivoAds"),
    OPPO_ADS("oppo_ads", "com.privetec.sdk.oppo.ads.OppoAds"),
    HONOR_ADS("honor_ads", "com.privetec.sdk.honor.ads.HonorAds"),
    YING_YONG_BAO("yingyongbao", "com.privetec.sdk.yingyongbao.YingYongBao"),
    KWAI_MONITOR("kwaimonitor", "com.privetec.sdk.kwaimonitor.KWaiMonitor"),
    TRACKING_IO("trackingio", "com.privetec.sdk.trackingio.TrackingIo"),
    GDT("gdt", "com.privetec.sdk.gdt.GDTAnalytics"),
    APP_LOG("applog", "com.privetec.sdk.applog.AppLogAnalytics"),
    SOLAR_ENGINE("solar_engine", "com.privetec.sdk.solar.engine.SolarEngine"),
    DOUYIN("douyin", "com.privetec.sdk.douyin.Douyin"),
    LEIDIAN("leidian", "com.privetec.sdk.leidian.LeiDian"),

    //推送
    UPUSH("upush", "com.privetec.sdk.upush.UPush"),
    /**
     * Push variants share the upush_ prefix in moduleName, and each has its own subpackage under
     * the upush package.
     */
    UPUSH_HONOR("upush_honor", "com.privetec.sdk.upush.honor.UPushHonor"),
    UPUSH_XIAOMI("upush_xiaomi", "com.privetec.sdk.upush.xiaomi.UPushXiaomi"),
    UPUSH_HUAWEI("upush_huawei", "com.privetec.sdk.upush.huawei.UPushHuaWei"),
    UPUSH_OPPO("upush_oppo", "com.privetec.sdk.upush.oppo.UPushOppo"),
    UPUSH_VIVO("upush_vivo", "com.privetec.sdk.upush.vivo.UPushVivo"),
    UPUSH_MEIZU("upush_meizu", "com.privetec.sdk.upush.meizu.UPushMeizu"),

    WEIXIN("weixin", "com.privetec.sdk.weixin.Weixin"),
    AGORA("agora", "com.privetec.sdk.agora.Agora"),
    DOUYIN_OPEN("douyin_open", "com.privetec.sdk.douyin.open.DouyinOpen"),
    WEIBO("weibo", "com.privetec.sdk.weibo.Weibo"),
    MAOWO("maowo", "com.privetec.sdk.maowo.Maowo"),
    GUEST("guest", "com.privetec.sdk.guest.Guest"),
    LENOVO("lenovo", "com.privetec.sdk.lenovo.Lenovo"),
    MEIZU("meizu", "com.privetec.sdk.meizu.Meizu"),
    NUBIA("nubia", "com.privetec.sdk.nubia.Nubia"),
    COOLPAD("coolpad", "com.privetec.sdk.coolpad.Coolpad"),
    JUEFENG("juefeng", "com.privetec.sdk.juefeng.Juefeng"),
    MEITUO("meituo", "com.privetec.sdk.meituo.Meituo"),
    /**
     * This enum has no lookup by moduleName or className, and ordinals follow declaration order,
     * so inserting a constant shifts the ordinal of every entry after it.
     */
    QQ("qq", "com.privetec.sdk.qq.QQ");
}
