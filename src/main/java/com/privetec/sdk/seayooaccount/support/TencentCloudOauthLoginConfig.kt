/*
 * Builds the configuration for a login authorization page shown in window mode. It plugs in a
 * custom content view, then sets the phone number text, the login button, two protocol links with
 * their consent sentence and checkbox, the protocol title bar, theme, animations and window size.
 * Screens above 340 dpi get larger number and protocol text and a slightly taller window. Both
 * link addresses are read from GlobalParameters, which is given a built-in default for each.
 */
package com.privetec.sdk.seayooaccount.support

import android.app.Activity
import android.graphics.Color
import android.view.View

import androidx.core.content.ContextCompat

import com.rich.oauth.core.UIConfigBuild
import com.rich.oauth.util.AuthConstants
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.seayooaccount.R

object TencentCloudOauthLoginConfig {

    /**
     * Re-read on every access, so a changed parameter applies to the next page built.
     */
    private val agreementUrl: String
        get() {
            val default = "https://account.vendor.example/agreement.html"
            return GlobalParameters.getStringValue("privetec_account_agreement_url", default)
        }

    private val privacyUrl: String
        get() {
            val default = "https://account.vendor.example/privacy.html"
            return GlobalParameters.getStringValue("privetec_account_privacy_url", default)
        }

    private const val ACTIVITY_ANIM = "privetec_account_quick_login_activity"

    fun getCustomUIConfigBuild(activity: Activity, contentView: View): UIConfigBuild {
        val builder = UIConfigBuild.Builder()
        // 添加自定义布局
        builder.setAuthContentView(contentView)

        // The 340 threshold below picks sizes by density. For example, 420 dpi gives number size
        // 21, protocol size 11 and height 250, while 320 dpi gives 19, 9 and 249.
        val densityDpi = activity.resources.displayMetrics.densityDpi

        // 配置字体颜色
        val textColor = ContextCompat.getColor(activity, R.color.privetec_account_edittext_text_color)
        //号码字体大小
        val phoneTextSize = (if (densityDpi > 340) 21 else 19)
        // textColor is reused below as the second color of the protocol text.
        builder.setNumberColor(textColor)
        builder.setNumberSize(phoneTextSize, true)
        builder.setNumberOffsetX(0)
        builder.setNumberOffsetY(64)
        // 配置登录按钮自定义背景
        builder.setLoginBtnBg(R.drawable.privetec_account_selector_round_button_blue)
        builder.setLoginBtnText(getStringById(R.string.combo_login_nvs_button))
        builder.setLogBtnOffsetY(109)
        builder.setLoginBtnTextSize(14)
        builder.setLoginBtnTextBold(false)
        builder.setLoginBtnWidth(280)
        builder.setLoginBtnHight(44)
        builder.setLoginBtnTextColor(Color.WHITE)
        // 配置协议勾选框状态
        builder.setProtocolSelected(false)
        // 配置未勾选协议框时点击登录按钮的交互效果
        builder.setUnCheckWay(AuthConstants.AUTHUNCHECKWAY_SHAKE)
        //配置隐私协议

        val userAgreements = getStringById(R.string.combo_login_user_agreements_text_nvs)
        val privacyPolicy = getStringById(R.string.combo_login_privacy_policy_text_nvs)
        // Pairs each title with its address; the same two titles are also inserted into the
        // consent sentence below.
        builder.setProtocol(userAgreements, agreementUrl)
        builder.setSecondProtocol(privacyPolicy, privacyUrl)
        // Fills the template with the user agreement title first and the privacy policy title
        // second, so the template's placeholders must follow that order.
        val privacyAgreements = String.format(
            getStringById(R.string.combo_login_agreements_nvs_text),
            userAgreements,
            privacyPolicy
        )
        builder.setPrivacyContentText(privacyAgreements)
        //隐私协议书名号
        builder.setPrivacyBookSymbol(true)
        // 配置授权页中运营商协议相关属性
        builder.setPrivacyOffsetY_B(45)
        // Same density threshold as the number size: 11 above 340 dpi, otherwise 9.
        builder.setPrivacyTextSize(if (densityDpi > 340) 11 else 9)
        builder.setPrivacyColor(ContextCompat.getColor(activity, R.color.privetec_account_theme_color), textColor)
        builder.setIsGravityCenter(false)
        // 配置授权页中checkBox（是否同意协议）选框相关属性
        builder.setCheckBoxLocation(0)
        builder.setCheckBoxImageWidth(12)
        builder.setCheckBoxImageheight(12)
        builder.setPrivacyNavBgColor(Color.BLUE)
        builder.setPrivacyNavTextColor(Color.BLUE)
        builder.setPrivacyNavTextSize(15)
        builder.setPrivacyNavReturnBackClauseLayoutResID(R.layout.privetec_account_oauth_privacy_title_layout)
        builder.setPrivacyTheme(R.style.Theme_MaterialComponents_DayNight_NoActionBar)
        // The one animation name serves both parts of the entering and the leaving transition.
        builder.setAuthPageActIn(ACTIVITY_ANIM, ACTIVITY_ANIM)
        builder.setAuthPageActOut(ACTIVITY_ANIM, ACTIVITY_ANIM)
        val height: Int = if (densityDpi > 340) 250 else 249
        // Window mode with width 340, the density-based height, bottom offset 0 and no back
        // button.
        builder.setAuthPageWindowMode(true)
            .setAuthPageWindowWith(340)
            .setAuthPageWindowHight(height)
            .setAuthPageWindowBottom(0)
            .setBackButton(false)
        // The builder is created on each call, so no settings carry over between pages.
        return builder.build()
    }
}
