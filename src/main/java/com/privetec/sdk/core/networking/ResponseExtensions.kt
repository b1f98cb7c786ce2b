package com.privetec.sdk.core.networking

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Reads the whole body as a string ("" when there is none). The body can be read only once.
 */
suspend fun Response<ResponseBody>.responseString(): String {
    return body()?.string() ?: ""
}
