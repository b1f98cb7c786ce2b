/*
 * Makes a span of text tappable so that it opens the privacy address from HtmlUrlHelper in the
 * in-app web page, and draws that text in the account theme color.
 */
package com.privetec.sdk.seayooaccount.utils

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import androidx.core.content.ContextCompat

import com.privetec.sdk.combo.utils.startWebContentActivity
import com.privetec.sdk.seayooaccount.R

/**
 * HTML的SpannableString文本点击监听跳转
 * */
internal class PrivacyUrlSpan(private val activity: Context) : ClickableSpan() {
    override fun onClick(widget: View) {
        activity.startWebContentActivity(HtmlUrlHelper.privacyUrl)
    }

    /**
     * Super is not called, so the span gets only this color and not ClickableSpan's default link
     * color or underline.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.color = ContextCompat.getColor(
            activity, R.color.privetec_account_theme_color
        ) //设定文本颜色
    }
}
