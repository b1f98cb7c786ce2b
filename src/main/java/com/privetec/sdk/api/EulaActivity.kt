/*
 * Gates entry to the app behind an agreement screen. When Eula.isShow is true it shows the title
 * and HTML text, and on agreement it opens the activity named in this activity's manifest
 * meta-data. Otherwise it opens that activity at once. onCreate applies immersive flags and
 * finishes early on a repeated launcher entry. It then sets the logo visibility and calls
 * getConfigurations to choose the path. Both buttons share one debounce flag, which the handler
 * clears after 500 ms and onResume also resets. onDestroy drops any pending resets.
 */
package com.privetec.sdk.api

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.URLSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.privetec.sdk.R
import com.privetec.sdk.combo.model.GameActiveEvent
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.Eula
import com.privetec.sdk.combo.utils.startWebContentActivity
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LinkClickMethod
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.ToastUtils
import com.privetec.sdk.core.utils.extendIntoNotchArea
import com.privetec.sdk.core.utils.html
import com.privetec.sdk.core.utils.printStackTrace
import com.privetec.sdk.core.view.BaseActivity

class EulaActivity : BaseActivity() {

    companion object {
        /**
         * Meta-data key, read from this activity's own manifest entry, whose value is the fully
         * qualified class to open next.
         */
        const val INTENT_ACTIVITY_CLASS = "intent_activity_class"

        /**
         * Shown as a long toast and then thrown when the target class cannot be read or started.
         */
        const val INTENT_ACTIVITY_CLASS_NOT_FOUND =
            "EulaActivity meta-data key intent_activity_class setup error"
    }

    /**
     * Shared by both buttons, so a tap on either blocks the other for 500 ms.
     */
    private var isButtonClicked = false
    val tag = "EulaActivity#"
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme override applies only on API 26 exactly, and it must be set before
        // super.onCreate.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            LogUtils.i(tag, "Used Theme_ComboSDK_Android_O")
            setTheme(R.style.Theme_ComboSDK_Android_O)
        }
        super.onCreate(savedInstanceState)

        //统一沉浸式样式
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // 隐藏导航栏
                    View.SYSTEM_UI_FLAG_FULLSCREEN // 隐藏状态栏
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        // 检查Activity是否作为根活动启动
        if (!isTaskRoot) {
            val intent = intent
            if (intent != null) {
                val action = intent.action
                // This handles a launcher entry arriving while the task already has a root
                // activity. Finishing before setContentView returns the user to the existing task
                // instead of stacking a second agreement screen.
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == action) {
                    //当前activity栈之前已经有activity存在了
                    LogUtils.i(tag, "Activity is not the root, finishing activity")
                    finish()
                    return
                }
            }
        }
        setContentView(R.layout.combo_activity_eula)
        window?.extendIntoNotchArea()
        val ivEulaLogo = findViewById<View>(R.id.iv_eula_logo)
        // Uses INVISIBLE rather than GONE, so the logo still takes up its space in the layout.
        ivEulaLogo.visibility = if (GlobalParameters.getBooleanValue(
                "privetec_account_hide_logo"
            )
        ) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }
        getConfigurations()
    }

    private fun getConfigurations() {
        if (Eula.isShow) {
            showEulaUI()
        } else {
            LogUtils.i({ tag }) { "Eula is not shown, start intent activity" }
            startIntentActivity()
        }
    }

    private fun showEulaUI() {
        val llEulaUI = findViewById<View>(R.id.ll_eula_main)
        // The agreement panel becomes visible only on this path; the skip path never shows it.
        llEulaUI.visibility = View.VISIBLE
        setClickButton()
        setEulaContent(Eula.title, Eula.content)
    }

    private fun setClickButton() {
        val agreeButton = findViewById<Button>(R.id.btn_agree)
        agreeButton.setOnClickListener {
            if (!isButtonClicked) {
                isButtonClicked = true
                LogUtils.i({ tag }) { "click agree button" }
                // The agreement is recorded before the target activity starts. GameActiveEvent is
                // posted last, after the start request.
                Eula.agree()
                Eula.setClickAgreeBtn(true)
                val llEulaUI = findViewById<View>(R.id.ll_eula_main)
                llEulaUI.visibility = View.GONE
                startIntentActivity()
                Bus.postSticky(GameActiveEvent())
                // Re-enables taps after 500 ms. When startIntentActivity finishes the activity,
                // onDestroy removes this pending reset.
                handler.postDelayed({ isButtonClicked = false }, 500)
            }
        }
        val refuseButton = findViewById<Button>(R.id.btn_refuse)
        refuseButton.setOnClickListener {
            if (!isButtonClicked) {
                isButtonClicked = true
                LogUtils.i({ tag }) { "click refuse button" }
                Eula.refuse()
                // Refusal sends the user to the home screen but does not finish this activity.
                // Returning shows the dialog again, and onResume clears the flag.
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_HOME)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                handler.postDelayed({ isButtonClicked = false }, 500)
            }
        }
    }

    override fun onResume() {
        // Clears the flag in case the user left before the delayed reset ran.
        super.onResume()
        // 重置按钮点击状态
        isButtonClicked = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending delayed reset, so none of them run after destruction.
        handler.removeCallbacksAndMessages(null)
    }

    private fun setEulaContent(gameEulaTitle: String, gameEulaContent: String) {
        LogUtils.i(
            { tag }, { "gameEulaTitle = $gameEulaTitle" })
        LogUtils.i(
            { tag }, { "gameEulaContent = $gameEulaContent" })
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = gameEulaTitle
        val tvEula = findViewById<TextView>(R.id.tv_eula)
        // The long click is consumed, and long-click and haptics are disabled, so a long press on
        // the text does nothing.
        val longClickListener = View.OnLongClickListener { true }
        tvEula.setOnLongClickListener(longClickListener)
        tvEula.isLongClickable = false
        tvEula.isHapticFeedbackEnabled = false
        LogUtils.i({ tag }) { "set eula content: $gameEulaContent" }
        // The content is parsed as HTML and its links recoloured. Link taps are logged and opened
        // with startWebContentActivity.
        val sps = setLinkTextColor(SpannableString(gameEulaContent.html()))
        tvEula.movementMethod = LinkClickMethod { url: String ->
            LogUtils.i({ tag }) { "onLinkClick url = $url" }
            this.startWebContentActivity(url)
        }
        tvEula.text = sps
    }

    private fun startIntentActivity() {
        var className: String? = null
        try {
            // componentName is this activity, so the meta-data comes from its own manifest entry.
            val appInfo: ActivityInfo = packageManager
                .getActivityInfo(
                    componentName,
                    PackageManager.GET_META_DATA
                )
            val bundle = appInfo.metaData
            // If the entry has no meta-data, metaData is null and this call throws. The catch
            // below then takes the same error path as a bad class name.
            className = bundle.getString(INTENT_ACTIVITY_CLASS)
            if (null != className) {
                val intent = Intent(this, Class.forName(className))
                // CLEAR_TOP removes any activities above an existing instance of the target in its
                // task before this one finishes.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                finish()
            } else {
                // A missing key is turned into an exception so it shares the catch with
                // Class.forName failures.
                throw ClassNotFoundException(INTENT_ACTIVITY_CLASS)
            }
        } catch (e: Exception) {
            LogUtils.e({ tag }, { "startIntentActivity failed, className = $className, error = ${e.message}" })
            printStackTrace { e }
            // This rethrows from inside the catch, so after logging the failure propagates to
            // onCreate or the agree listener.
            eulaSetupException()
        }
    }

    /**
     * 跳转 Activity 异常
     */
    private fun eulaSetupException() {
        val message =
            INTENT_ACTIVITY_CLASS_NOT_FOUND
        ToastUtils.showLong(message)
        // The exception is thrown after the toast is shown, and nothing in this class catches it.
        throw ActivityNotFoundException(message)
    }


    /**
     * The default colour is resolved from resources on each call. Every URLSpan in the whole text
     * is replaced over the same start and end range, so a link spanning 10 to 20 keeps 10 to 20.
     */
    private fun setLinkTextColor(ssb: SpannableString, color: Int = ContextCompat.getColor(this,
        R.color.combo_blue_color)) = ssb.apply {
        val urlSpan = getSpans(0, ssb.length, URLSpan::class.java)
        for (span in urlSpan) {
            val start: Int = getSpanStart(span)
            val end: Int = getSpanEnd(span)
            removeSpan(span)
            setSpan(URLSpanNoUnderline(span.url, color), start, end, 0)
        }
    }

    /**
     * Super keeps URLSpan's base link styling; the colour is then overridden and the underline
     * turned off.
     */
    class URLSpanNoUnderline(private val url: String, val color: Int = 0xff0000ff.toInt()) :
        URLSpan(url) {
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = color
            ds.isUnderlineText = false
        }
    }
}
