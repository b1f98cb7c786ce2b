/*
 * Supplies the agreement and privacy addresses, looked up through GlobalParameters, and turns
 * localized sentences into TextView text whose named parts are clickable spans. Each format
 * function builds its sentence from string resources with the link names substituted in. It then
 * hands name-and-span pairs to setLinks, which marks the first occurrence of each name and makes
 * the view deliver clicks to the spans.
 */
package com.privetec.sdk.seayooaccount.utils

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.widget.TextView
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.seayooaccount.R

/**
 * Addresses of the account's agreement pages, and the texts that link to them.
 */
internal object HtmlUrlHelper {

    /**
     * This is a getter, not a stored value, so the parameter is looked up again each time it is
     * read.
     */
    val agreementUrl: String
        get() = GlobalParameters.getStringValue(
            "privetec_account_agreement_url",
            "https://account.vendor.example/agreement.html"
        )

    val privacyUrl: String
        get() = GlobalParameters.getStringValue(
            "privetec_account_privacy_url",
            "https://account.vendor.example/privacy.html"
        )

    /**
     * "I have read and agree to «User Agreement» and «Privacy Policy»", each name opening its page.
     */
    fun formatProtocolUrl(context: Context, textView: TextView) {
        val agreement = context.getString(R.string.privetec_account_user_agreement)
        val privacy = context.getString(R.string.privetec_account_privacy_policy)
        val text = context.getString(R.string.privetec_account_protocol_text, agreement, privacy)
        // The names are passed a second time so that setLinks can find where they landed in the
        // formatted sentence.
        setLinks(textView, text, agreement to AgreementUrlSpan(context), privacy to PrivacyUrlSpan(context))
    }

    /**
     * The real-name tip, linking the 2019 and 2021 notices on minors' gaming it rests on.
     */
    fun formatRealNameProtocolUrl(context: Context, textView: TextView) {
        val notice2019 = context.getString(R.string.privetec_account_real_name_notice_2019)
        val notice2021 = context.getString(R.string.privetec_account_real_name_notice_2021)
        val text = context.getString(R.string.privetec_account_real_name_tip, notice2019, notice2021)
        setLinks(textView, text, notice2019 to RealNameUrlSpan2019(context), notice2021 to RealNameUrlSpan2021(context))
    }

    private fun setLinks(textView: TextView, text: String, vararg links: Pair<String, ClickableSpan>) {
        val spannable = SpannableString(text)
        for ((name, span) in links) {
            // Only the first occurrence of a name is linked. If a translation drops or alters the
            // name, indexOf gives -1 and that link is skipped instead of throwing.
            val start = text.indexOf(name)
            if (start >= 0) {
                spannable.setSpan(span, start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        textView.text = spannable
        // Without LinkMovementMethod the spans are drawn but never receive clicks. The transparent
        // highlight keeps a coloured box from flashing when a link is tapped.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.highlightColor = Color.TRANSPARENT
    }
}
