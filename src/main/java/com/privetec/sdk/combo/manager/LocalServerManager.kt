/*
 * Runs a single in-process HTTP server on the loopback address and records the file paths found
 * under the app's bundled asset folder, both only when a boolean global parameter is on. Startup
 * and the asset scan run on the IO dispatcher of a main-thread coroutine scope, so callers return
 * at once and must later check isServerAvailable or serverBaseUrl. The server reference is guarded
 * by one lock and the asset list by another, while an atomic flag keeps two starts from
 * overlapping. stopServer stops and drops the server asynchronously but clears the asset list
 * immediately.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity
import android.content.res.AssetManager
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.cause.LocalServerError
import com.privetec.sdk.combo.nano.ComboLocalServer
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.core.utils.LogUtils
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * 本地资源管理单例
 * - 负责本地资源文件加载
 * - 管理本地HTTP服务启动与状态
 */
object LocalServerManager : CoroutineScope by MainScope() {
    private const val TAG = "ComboLocalServer"

    private const val ASSETS_BASE_FOLDER = "ComboSDK"
    /**
     * Created on the first start and reused by later starts until stopServer sets it back to null.
     */
    private var comboServer: ComboLocalServer? = null
    private val comboServerLock = Any()

    // 预加载资源路径
    private var assetsFiles: MutableList<String> = mutableListOf()
    /**
     * Guards reads and replacement of assetsFiles; a finished scan swaps in a whole new list
     * rather than filling this one in place.
     */
    private val assetsFilesLock = Any()

    // 服务状态管理
    private val isServerStarting = AtomicBoolean(false)

    // 配置查询
    private val serverEnabled
        get() = GlobalParameters.getBooleanValue(
            "sdk_localhost_http_server_enabled"
        )

    /** 加载Assets文件列表 */
    fun loadFiles(activity: Activity) {
        // When the setting is off, nothing is scanned and any previously loaded list stays as it
        // was.
        if (serverEnabled) {
            loadAssetsFiles(activity)
        } else {
            LogUtils.i(TAG, "sdk_localhost_http_server_enabled is false")
        }
    }

    /** 检查服务状态并在必要时启动 */
    fun checkAndStartServer(activity: Activity) {
        // A start already in progress still passes this check; startComboServer's atomic flag
        // turns that second call away.
        if (serverEnabled && !isServerAvailable) {
            startComboServer(activity)
        }
    }

    /** 获取本地服务地址 */
    val serverBaseUrl: String
        get() {
        val port = getPort()
        return if (port > 0) "http://127.0.0.1:$port" else ""
    }

    /** 获取已加载的资源文件列表 */
    val assetsFilesPath: List<String>
        get() {
        synchronized(assetsFilesLock) {
            // Returns a copy, so callers can iterate while a scan replaces the list or stopServer
            // clears it.
            return assetsFiles.toList()
        }
    }

    /** 是否可用 */
    val isServerAvailable: Boolean
        get() {
            if (!serverEnabled) {
                return false
            }

            synchronized(comboServerLock) {
                // The server counts as available only when its start has finished and it is alive
                // with a bound port greater than zero.
                return !isServerStarting.get() && comboServer?.isAlive == true && getPort() > 0
            }
        }


    /** 停止本地服务 */
    fun stopServer() {
        // Stopping runs on IO and may finish after this method returns, so the asset list can be
        // empty while the old server is still alive.
        launch(Dispatchers.IO) {
            synchronized(comboServerLock) {
                comboServer?.stop()
                comboServer = null
            }
        }

        synchronized(assetsFilesLock) {
            assetsFiles.clear()
        }
    }

    /** 获取服务端口 */
    private fun getPort(): Int {
        synchronized(comboServerLock) {
            // isServerAvailable calls this while already holding comboServerLock, which works
            // because synchronized locks are reentrant.
            return comboServer?.listeningPort ?: 0
        }
    }

    /** 启动本地服务 */
    private fun startComboServer(activity: Activity) {
        // getAndSet claims the flag atomically, so a call arriving before the first coroutine
        // finishes returns here; the finally block releases it whether start succeeded or threw.
        if (isServerStarting.getAndSet(true)) {
            LogUtils.d(TAG, "Server startup already in progress")
            return
        }

        launch(Dispatchers.IO) {
            try {
                val server = synchronized(comboServerLock) {
                    // An existing instance, such as one whose earlier start failed, is reused
                    // rather than replaced.
                    comboServer ?: ComboLocalServer(0, activity).also {
                        comboServer = it
                    }
                }

                // start runs outside the lock, so getPort and isServerAvailable are not blocked
                // while the server is starting.
                server.start()
                LogUtils.i(TAG, "Server started on port ${server.listeningPort}")
            } catch (e: IOException) {
                handleServerStartError(e)
            } catch (e: Exception) {
                LogUtils.e(TAG, "Unexpected server error: ${e.stackTraceToString()}")
                captureException("Unexpected server error", e)
            } finally {
                isServerStarting.set(false)
            }
        }
    }

    private fun handleServerStartError(e: IOException) {
        // Port conflicts and other I/O failures are only logged and reported under different
        // messages; neither case retries.
        if (isPortConflict(e)) {
            LogUtils.e(TAG, "address already in use: ${e.message}")
            captureException("address already in use", e)
        } else {
            LogUtils.e(TAG, "Server startup failed: ${e.message}")
            captureException("Server startup failure", e)
        }
    }

    /** 检查端口冲突 */
    private fun isPortConflict(e: IOException): Boolean {
        // Matches message text case-insensitively, so "Bind failed" counts as a conflict; a null
        // message never does.
        return e.message?.contains("bind", ignoreCase = true) == true ||
                e.message?.contains("address already in use", ignoreCase = true) == true
    }

    /** 异步加载Assets资源 */
    private fun loadAssetsFiles(activity: Activity) {
        launch(Dispatchers.IO) {
            try {
                val assetManager = activity.assets
                val files = mutableListOf<String>()
                // 逐层遍历资源目录，收集所有文件路径
                val pending = ArrayDeque<String>()
                pending.add(ASSETS_BASE_FOLDER)
                while (pending.isNotEmpty()) {
                    val basePath = pending.removeFirst()
                    assetManager.list(basePath)?.forEach { name ->
                        val path = "$basePath/$name"
                        if (isDirectory(assetManager, basePath, name)) {
                            pending.add(path)
                        } else {
                            files.add(path)
                        }
                    }
                }

                synchronized(assetsFilesLock) {
                    // The list is published only after the whole walk succeeds; an exception
                    // leaves the previous list in place.
                    assetsFiles = files
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "Load assets files failed: ${e.message}")
                captureException("Load assets files failed", e)
            }
        }
    }

    /** 判断路径是否为目录 */
    private fun isDirectory(
        assetManager: AssetManager,
        basePath: String,
        name: String
    ): Boolean = try {
        val fullPath = if (basePath.isEmpty()) name else "$basePath/$name"
        // An entry counts as a directory only when listing it returns children, so an empty
        // directory or a listing error is treated as a file.
        assetManager.list(fullPath)?.isNotEmpty() == true
    } catch (e: Exception) {
        false
    }

    private fun captureException(message: String, e: Exception) {
        ErrorTrackingManager.captureException(Errors.create(LocalServerError(message, e)))
    }
}
