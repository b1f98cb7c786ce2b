package com.privetec.sdk

import android.app.Application
import android.content.Context
import com.privetec.sdk.combo.Combo

/**
 * The game's Application: the SDK reads its configuration while the base context is attached and starts its
 * services in onCreate.
 */
open class ComboSDKApplication : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        Combo.onApplicationAttachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        Combo.onApplicationCreate(this)
    }
}
