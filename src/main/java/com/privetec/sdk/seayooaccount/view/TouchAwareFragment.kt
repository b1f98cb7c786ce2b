package com.privetec.sdk.seayooaccount.view

/**
 * A page that wants to hear of every touch on the account activity while it is in front.
 */
internal interface TouchAwareFragment {
    fun onUserInteraction()
}
