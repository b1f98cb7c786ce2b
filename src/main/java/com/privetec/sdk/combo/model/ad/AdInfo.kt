package com.privetec.sdk.combo.model.ad

/**
 * A rewarded ad placement as the server answered request-rewarded-ad.
 * @param expiredTime when externalPlacementId and adTicket expire, in unix seconds
 */
class AdInfo(
    var impressionId: String,
    var externalPlacementId: String,
    expiredTime: Long,
    val placementId: String,
    var adTicket: String,
) {
    var expiresAt: Long = expiredTime

    var scenarioId: String = ""

    val isExternalPlacementIdExpired: Boolean
        get() = expiresAt <= System.currentTimeMillis() / 1000

    override fun toString(): String {
        return "AdInfo(impressionId = $impressionId, externalPlacementId = $externalPlacementId, " +
                "expiresAt = $expiresAt, placementId = $placementId, adTicket = $adTicket, scenarioId = $scenarioId)"
    }
}
