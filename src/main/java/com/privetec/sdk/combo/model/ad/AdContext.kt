package com.privetec.sdk.combo.model.ad

/**
 * Ad network data an ad module reports with an impression.
 */
sealed class AdContext

/**
 * @property ecpm the eCPM TopOn reports for the shown ad
 * @property currency the currency of ecpm
 * @property scenarioId the TopOn scenario
 */
data class TopOnContext(
    val ecpm: Double,
    val currency: String,
    val scenarioId: String,
) : AdContext()
