package com.privetec.sdk.combo.utils

import com.privetec.sdk.combo.interfaces.IAd
import com.privetec.sdk.combo.interfaces.IErrorTracking
import com.privetec.sdk.combo.interfaces.IIdP
import com.privetec.sdk.combo.interfaces.ILifeCycle
import com.privetec.sdk.combo.interfaces.IPush
import com.privetec.sdk.combo.interfaces.IShare
import com.privetec.sdk.combo.interfaces.IStore
import com.privetec.sdk.combo.model.Module
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.operation.SetupError
import com.privetec.sdk.core.utils.LogUtils
import java.util.EnumMap

/**
 * Creates the game's modules by reflection from Module.className and sorts them by the
 * interfaces they implement, one map per manager.
 */
internal object ModuleLoader {
    private const val TAG = "ModuleLoader"

    /**
     * The loaded modules, in Module order. A map with no module is empty.
     * @property modules every loaded module, e.g. for analytics modules
     */
    class LoadedModules(
        val modules: EnumMap<Module, Any>,
        val idPMap: EnumMap<Module, IIdP>,
        val storeMap: EnumMap<Module, IStore>,
        val adMap: EnumMap<Module, IAd>,
        val shareMap: EnumMap<Module, IShare>,
        val pushMap: EnumMap<Module, IPush>,
        val errorTrackingMap: EnumMap<Module, IErrorTracking>,
        val lifeCycleMap: EnumMap<Module, ILifeCycle>,
    )

    interface LoadModulesCallback {
        /**
         * Called once per initModuleList with every module that could be created.
         */
        fun onLoaded(loadedModules: LoadedModules)

        /**
         * Called, before onLoaded, for each module whose class is in the build but could not be
         * created.
         */
        fun onFail(error: InternalError)
    }

    /**
     * A name that is no Module, or whose class is not in the build, is skipped.
     */
    fun initModuleList(modules: List<String>, callback: LoadModulesCallback) {
        val loaded = EnumMap<Module, Any>(Module::class.java)
        for (name in modules) {
            val module = Module.values().firstOrNull { it.moduleName == name }
            if (module == null) {
                LogUtils.w(TAG, "unknown module: $name")
                continue
            }
            if (loaded.containsKey(module)) continue
            try {
                loaded[module] = Class.forName(module.className).getDeclaredConstructor().newInstance()
            } catch (e: ClassNotFoundException) {
                LogUtils.w(TAG, "module not in the build: $name (${module.className})")
            } catch (e: Exception) {
                LogUtils.e(TAG, "module $name could not be created: $e")
                callback.onFail(Errors.create(SetupError(name, "module could not be created", e)))
            }
        }
        LogUtils.i(TAG, "loaded modules: ${loaded.keys}")
        callback.onLoaded(
            LoadedModules(
                loaded,
                loaded.filterType(),
                loaded.filterType(),
                loaded.filterType(),
                loaded.filterType(),
                loaded.filterType(),
                loaded.filterType(),
                loaded.filterType(),
            )
        )
    }

    private inline fun <reified T> EnumMap<Module, Any>.filterType(): EnumMap<Module, T> {
        val map = EnumMap<Module, T>(Module::class.java)
        forEach { (module, instance) -> if (instance is T) map[module] = instance }
        return map
    }
}
