package com.privetec.sdk.combo.model

/**
 * Options the game sets the SDK up with.
 * @property extra extra values, e.g. thinking_data_distinct_id, combo_sdk_unity_version, unity_version
 */
data class SetupOptions(
    val gameId: String,
    val publishableKey: String,
    val endpoint: String,
    val extra: Map<String, Any> = emptyMap(),
)
