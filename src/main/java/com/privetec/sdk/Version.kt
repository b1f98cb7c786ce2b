package com.privetec.sdk

/**
 * Version of the combo SDK for Android, reported in headers, user agents, error tracking and the
 * setup result.
 */
const val SDK_VERSION = "1.22.0"
