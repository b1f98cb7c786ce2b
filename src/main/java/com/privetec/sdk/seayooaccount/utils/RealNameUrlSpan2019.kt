/*
 * Makes a span of text tappable so that it opens a fixed web address in the in-app web page, and
 * colors it with the account theme color.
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
class RealNameUrlSpan2019(private val activity: Context) : ClickableSpan() {
    override fun onClick(widget: View) {
        // The address is written here rather than read from HtmlUrlHelper, as the agreement and
        // privacy spans do, so changing it means editing this class.
        val url = "https://www.nppa.gov.cn/xxfb/tzgs/201911/t20191119_666184.html"
        activity.startWebContentActivity(url)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = ContextCompat.getColor(
            activity, R.color.privetec_account_theme_color
        ) //设定文本颜色
    }
}
