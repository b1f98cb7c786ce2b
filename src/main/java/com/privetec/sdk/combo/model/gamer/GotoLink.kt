package com.privetec.sdk.combo.model.gamer

/**
 * Where a short link leads.
 * @property webUrl the page to open
 */
data class GotoLink(val webUrl: String)
