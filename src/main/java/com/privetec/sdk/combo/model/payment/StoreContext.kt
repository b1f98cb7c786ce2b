package com.privetec.sdk.combo.model.payment

import com.privetec.sdk.combo.model.Module

/**
 * What a store module sends with confirm-order.
 * @property store the store's name; it also decides the type of the purchase options read back.
 * A context that names no store is the SDK's own privetec store.
 */
interface StoreContext {
    val store: String
        get() = Module.PRIVETEC_STORE.moduleName
}

data class YingYongBaoStoreContext(
    val openId: String,
    val openKey: String,
    val sessionId: String,
    val sessionType: String,
    val pf: String,
    val pfKey: String,
) : StoreContext {
    override val store: String get() = Module.YING_YONG_BAO.moduleName
}

data class DouyinStoreContext(
    val sdkOpenId: String,
    val riskControlInfo: String,
) : StoreContext {
    override val store: String get() = Module.DOUYIN.moduleName
}

data class UCStoreContext(
    val accountId: String,
) : StoreContext {
    override val store: String get() = Module.UC.moduleName
}

data class MeizuStoreContext(
    val uid: String,
) : StoreContext {
    override val store: String get() = Module.MEIZU.moduleName
}

data class NubiaStoreContext(
    val uid: String,
    val gameId: String,
) : StoreContext {
    override val store: String get() = Module.NUBIA.moduleName
}
