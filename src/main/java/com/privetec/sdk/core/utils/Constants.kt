package com.privetec.sdk.core.utils

/**
 * SDK 默认的 SharedPreferences 文件名
 */
const val SDK_DEFAULT_SP_FILE_NAME = "combo_sdk_sp"
