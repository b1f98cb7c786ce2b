/*
 * Builds a bordered box with a numeric SMS-code field, a clear icon and a send-code button that
 * turns into a 60-second countdown. Clicking the button only calls
 * StartCountDownListener.onStartListener, so the host must call startCountDown itself. While
 * timing is true, isEnableView and enableGetSmsCodeState return early, which keeps the button
 * disabled. When the timer ends, finishCountDown clears timing, re-enables the button, shows the
 * resend text and then calls onFinishListener. Focus changes swap the box background and the clear
 * icon, and text edits are forwarded to OnEditorActionListener.
 */
package com.privetec.sdk.seayooaccount.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.privetec.sdk.seayooaccount.R

class PrivetecSmsRelativeLayout : RelativeLayout {
    private var TAG: String = PrivetecSmsRelativeLayout::class.java.simpleName
    private lateinit var rlSmsCode: RelativeLayout
    private lateinit var etSmsCode: EditText
    private lateinit var tvGetSmsCode: TextView
    private lateinit var ivDelete: ImageView
    private var countDownListener: StartCountDownListener? = null
    /**
     * Receives both the IME next/done action and every afterTextChanged event from the field.
     */
    private var editListener: OnEditorActionListener? = null
    /**
     * Kept so that onDestroy can cancel a running countdown.
     */
    private var timer: CountDownTimer? = null

    //是否正在倒数
    private var timing = false

    //是否已计时
    private var hadTimer = false
    /**
     * The countdown length is in milliseconds: 60000 ms is 60 seconds, ticking once per 1000 ms.
     */
    private val CONSTANT_TOTAL_TIME: Long = 60000

    //倒计时中断
    private var isTimerCancelled = false
    /**
     * Passed to each new CountDownTimer and reset to the constant in finishCountDown.
     */
    private var totalCountDownTime = CONSTANT_TOTAL_TIME
    private var focusBackground: Drawable? = null
    private var unFocusBackground: Drawable? = null

    constructor(context: Context) : super(context) {
        val inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.privetec_account_sms_relative_layout, this, true)
        rlSmsCode = findViewById(R.id.privetec_account_ssrl_layout)
        etSmsCode = findViewById(R.id.privetec_account_ssrl_et_sms_code)
        tvGetSmsCode = findViewById(R.id.privetec_account_ssrl_tv_get_sms_code)
        ivDelete = findViewById(R.id.privetec_account_ssrl_iv_delete)
        focusBackground =
            ContextCompat.getDrawable(context, R.drawable.privetec_account_rectangle_edittext_get_focus)
        unFocusBackground =
            ContextCompat.getDrawable(context, R.drawable.privetec_account_rectangle_edittext_lost_focus)
        // Sets the outer view's background. The inner box rlSmsCode gets its own background in
        // initView.
        background = unFocusBackground
        //设置输入类型
        etSmsCode.inputType = InputType.TYPE_CLASS_NUMBER
        //隐藏清除按钮
        ivDelete.visibility = View.INVISIBLE
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.privetec_account_sms_relative_layout, this, true)
        rlSmsCode = findViewById(R.id.privetec_account_ssrl_layout)
        etSmsCode = findViewById(R.id.privetec_account_ssrl_et_sms_code)
        tvGetSmsCode = findViewById(R.id.privetec_account_ssrl_tv_get_sms_code)
        ivDelete = findViewById(R.id.privetec_account_ssrl_iv_delete)
        focusBackground =
            ContextCompat.getDrawable(context, R.drawable.privetec_account_rectangle_edittext_get_focus)
        unFocusBackground =
            ContextCompat.getDrawable(context, R.drawable.privetec_account_rectangle_edittext_lost_focus)
        background = unFocusBackground
        //设置输入类型
        etSmsCode.inputType = InputType.TYPE_CLASS_NUMBER
        //隐藏清除按钮
        ivDelete.visibility = View.INVISIBLE
        initView()
    }

    private fun initView() {
        // Clearing the text fires onTextChanged with empty text, which hides this icon again.
        ivDelete.setOnClickListener { etSmsCode.text.clear() }
        //获取是否失去焦点
        etSmsCode.onFocusChangeListener =
            View.OnFocusChangeListener { view, isHasFocus ->
                rlSmsCode.background = if (isHasFocus) focusBackground else unFocusBackground
                // The clear icon shows only when the field has focus and holds text. Losing focus
                // always hides it.
                ivDelete.visibility =
                    if (isHasFocus) if (etSmsCode.text.isNotEmpty()) VISIBLE else INVISIBLE else INVISIBLE
            }
        tvGetSmsCode.text = tvGetSmsCode.context.getString(R.string.combo_mobile_send_otp_button)
        tvGetSmsCode.setOnClickListener {
            if (countDownListener != null) {
                countDownListener!!.onStartListener()
            }
        }
        // Runs while timing is still false, so it is not skipped and the button starts disabled
        // and unselected.
        enableGetSmsCodeState(false)
        rlSmsCode.background = unFocusBackground
        // Returning true for next or done consumes the action, so the keyboard's default handling
        // is skipped. Any other action returns false and is handled normally.
        etSmsCode.setOnEditorActionListener(TextView.OnEditorActionListener editorAction@{ v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                if (editListener != null) {
                    editListener!!.onEditorActionListener()
                }
                return@editorAction true
            }
            false
        })
        etSmsCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Shows the clear icon only for non-empty text. Null or empty text hides it.
                ivDelete.visibility = if (s != null && s.isNotEmpty()) VISIBLE else INVISIBLE
            }

            override fun afterTextChanged(s: Editable?) {
                if (editListener != null) {
                    editListener!!.afterTextChanged(s)
                }
            }
        })
    }

    /**
     * timing is set first, so calls to enableGetSmsCodeState and isEnableView during the countdown
     * are ignored. The button's selected and enabled flags are set directly here, because the
     * guarded method would now return early. enableGetSmsCodeViewState(true) focuses the field and
     * applies the focused background.
     */
    fun startCountDown() {
        timing = true
        hadTimer = true
        enableGetSmsCodeViewState(true)
        isTimerCancelled = false
        tvGetSmsCode.isSelected = false
        tvGetSmsCode.isEnabled = false
        timer = object : CountDownTimer(totalCountDownTime, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates the remaining time. For example, 59400 ms left shows
                // as "59 s".
                tvGetSmsCode.text = (millisUntilFinished / 1000).toString() + " s"
            }

            override fun onFinish() {
                cancel()
                // finishCountDown clears timing before calling enableGetSmsCodeState(true), so
                // that call is not skipped. The listener is notified only after the resend state
                // is in place.
                finishCountDown()
                tvGetSmsCode.isEnabled = true
                if (countDownListener != null) {
                    countDownListener!!.onFinishListener()
                }
            }
        }
        timer?.start()
    }

    /**
     * After cancel, onFinish does not run, so timing stays true and the button stays disabled.
     */
    fun onDestroy() {
        if (timer != null) {
            timer!!.cancel()
        }
    }

    private fun finishCountDown() {
        // Clearing timing must come before enableGetSmsCodeState below, because that method
        // returns early while timing is true.
        timing = false
        totalCountDownTime = CONSTANT_TOTAL_TIME
        enableGetSmsCodeState(true)
        tvGetSmsCode.text = context.getString(R.string.combo_mobile_resend_otp_button)
    }

    fun setStartCountDownListener(listener: StartCountDownListener) {
        countDownListener = listener
    }

    /**
     * 用法：
     * 业务根据需求回调此接口项，可以在点击登录等点击事件上做一些判断阻止软键盘收起
     */
    fun setOnEditorActionListener(listener: OnEditorActionListener) {
        editListener = listener
    }

    interface OnEditorActionListener {
        fun onEditorActionListener()
        fun afterTextChanged(s: Editable?) //文本变化的回调接口
    }

    /**
     * Skipped during a countdown, so the host cannot re-enable the button or the field until the
     * timer finishes.
     */
    fun isEnableView(enableView: Boolean) {
        if (timing) {
            return
        }
        tvGetSmsCode.isEnabled = enableView
        etSmsCode.isEnabled = enableView
    }

    /**
     * 返回获取的短信验证码
     */
    val smsCode: String
        get() = etSmsCode.text.toString()

    /**
     * Keeps the button's selected state equal to its enabled state. Each flag is written only when
     * it differs from the value requested.
     */
    fun enableGetSmsCodeState(enableState: Boolean) {
        if (timing) {
            return
        }
        if (tvGetSmsCode.isEnabled != enableState) {
            tvGetSmsCode.isEnabled = enableState
        }
        if (tvGetSmsCode.isSelected != enableState) {
            tvGetSmsCode.isSelected = enableState
        }
    }

    interface StartCountDownListener {
        fun onStartListener()
        fun onFinishListener()
    }

    /**
     * Focuses the code field and sets the inner box background. Passing true gives the focused
     * look and false gives the unfocused one.
     */
    private fun enableGetSmsCodeViewState(enable: Boolean) {
        etSmsCode.requestFocus()
        rlSmsCode.background = if (enable) focusBackground else unFocusBackground
    }
}
