package com.privetec.sdk.core.networking

import com.google.gson.annotations.SerializedName

/**
 * 服务端错误响应 {"error": ..., "message": ...}
 */
data class ErrorResponse(
    @SerializedName("error")
    val error: String?,
    @SerializedName("message")
    val message: String?
)
