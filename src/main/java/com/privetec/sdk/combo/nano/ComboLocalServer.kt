/*
 * Serves files bundled under the app's ComboSDK/ assets folder through a local NanoHTTPD server on
 * the given port. For each request, the path loses its leading slashes and query string, is mapped
 * to an asset path, and the file is streamed back as chunked octet-stream with a wildcard CORS
 * header. A missing URI, a missing asset, an I/O failure or any other exception becomes a
 * plain-text error response. Each of these failures is logged and reported through
 * captureException first.
 */
package com.privetec.sdk.combo.nano

import android.content.Context

import com.privetec.sdk.combo.manager.ErrorTrackingManager
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.cause.LocalServerError
import com.privetec.sdk.core.utils.LogUtils

import fi.iki.elonen.NanoHTTPD

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

internal class ComboLocalServer(port: Int, private val context: Context) : NanoHTTPD(port) {
    private val tag = "ComboLocalServer"

    private val defaultDir = "ComboSDK/"

    override fun serve(session: IHTTPSession?): Response {
        // 获取请求的 URI
        val uri = session?.uri
        // A null session and an empty URI both get a 400 before any asset lookup.
        if (uri.isNullOrEmpty()) {
            LogUtils.e({ tag }, { "Bad request: URI is missing or empty" })
            this.captureException("Bad request: URI is missing or empty", IllegalArgumentException("Bad request: URI is missing or empty"))
            return newFixedLengthResponse(
                Response.Status.BAD_REQUEST,
                "text/plain",
                "Bad request: URI is missing or empty"
            )
        }

        // 移除路径前面的 '/', 并且移除查询参数
        val fileName = uri.substringBefore("?").trimStart('/')
        // Example: uri "/js/app.js?v=3" gives fileName "js/app.js" and asset path
        // "ComboSDK/js/app.js".
        val assetPath = defaultDir + fileName

        LogUtils.d({ tag }, { "Request uri: $uri, asset path: $assetPath" })
        return try {
            // 尝试从 Assets 读取文件
            val inputStream: InputStream = context.assets.open(assetPath)
            // The stream is handed to NanoHTTPD, which reads it in chunks after serve returns, so
            // it is not closed here.
            val response = newChunkedResponse(
                Response.Status.OK,
                "application/octet-stream",
                inputStream
            )
            response.addHeader("Access-Control-Allow-Origin", "*")
            response
        } catch (e: FileNotFoundException) {
            val msg = "Asset file not found: $assetPath"
            LogUtils.e({ tag }, { msg })
            this.captureException(msg, e)
            newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                "text/plain",
                msg
            )
        } catch (e: IOException) {
            val msg = "I/O error reading asset: $assetPath"
            LogUtils.e({ tag }, { msg })
            this.captureException(msg, e)
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain",
                msg
            )
        } catch (e: Exception) {
            val msg = "Unknown error reading asset: $assetPath"
            LogUtils.e({ tag }, { msg })
            this.captureException(msg, e)
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain",
                msg
            )
        }
    }

    /**
     * Wraps the message and cause in a LocalServerError and passes it to the error tracker; the
     * response sent to the client does not change.
     */
    private fun captureException(msg: String, e: Exception) {
        val error = Errors.create(LocalServerError(msg, e))
        ErrorTrackingManager.captureException(error)
    }
}
