/*
 * Password field with a show/hide toggle and a forgot-password link, inflated into this
 * RelativeLayout from one layout by either constructor. initView wires focus to swap the inner
 * layout's background, the eye icon to flip the EditText between masked and visible password input
 * types, and the link to an optional OnForgetPasswordListener. IME NEXT/DONE actions and completed
 * text changes go to a separate OnEditorActionListener. Each listener lives in one nullable field,
 * so calling a setter again replaces the earlier listener. getPassword reads the current text.
 */
package com.privetec.sdk.seayooaccount.widget

import android.content.Context
import android.graphics.drawable.Drawable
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

class PrivetecPwdRelativeLayout : RelativeLayout {

    private var TAG: String = "PrivetecPwdRelativeLayout"

    private var editListener: OnEditorActionListener? = null
    /**
     * Null until setOnForgetPasswordListener is called; link taps before then do nothing because
     * of the safe call in initView.
     */
    private var forgetPasswordListener: OnForgetPasswordListener? = null

    /**
     * Programmatic constructor; its setup duplicates the attribute constructor, so edits to one
     * must be mirrored in the other.
     */
    constructor(context: Context): super(context) {
        val inflate = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflate.inflate(R.layout.privetec_account_pwd_relative_layout,this, true)
        rlPwd = findViewById(R.id.privetec_account_ssrl_layout)
        etPwd = findViewById(R.id.privetec_account_ssrl_et_pwd)
        tvForgetPwd = findViewById(R.id.privetec_account_ssrl_tv_forget_password)
        ivRevealing = findViewById(R.id.privetec_account_ssrl_iv_revealing)

        focusBackground = ContextCompat.getDrawable(
            context,
            R.drawable.privetec_account_rectangle_edittext_get_focus
        )
        unFocusBackground = ContextCompat.getDrawable(
            context,
            R.drawable.privetec_account_rectangle_edittext_lost_focus
        )
        // The outer view starts unfocused; focus changes afterwards touch only rlPwd.
        background = unFocusBackground
        initView()
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs){
        val inflate = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflate.inflate(R.layout.privetec_account_pwd_relative_layout,this, true)
        rlPwd = findViewById(R.id.privetec_account_ssrl_layout)
        etPwd = findViewById(R.id.privetec_account_ssrl_et_pwd)
        tvForgetPwd = findViewById(R.id.privetec_account_ssrl_tv_forget_password)
        ivRevealing = findViewById(R.id.privetec_account_ssrl_iv_revealing)

        focusBackground = ContextCompat.getDrawable(
            context,
            R.drawable.privetec_account_rectangle_edittext_get_focus
        )
        unFocusBackground = ContextCompat.getDrawable(
            context,
            R.drawable.privetec_account_rectangle_edittext_lost_focus
        )
        background = unFocusBackground
        initView()
    }

    private lateinit var rlPwd: RelativeLayout
    private lateinit var etPwd: EditText
    private lateinit var tvForgetPwd:TextView
    private lateinit var ivRevealing:ImageView
    private var focusBackground: Drawable? = null
    private var unFocusBackground: Drawable? = null
    private fun initView() {
        // Only the background reacts to focus; this field has no clear icon.
        etPwd.onFocusChangeListener =
            View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
                rlPwd.background = if (hasFocus) focusBackground else unFocusBackground
            }
        ivRevealing.setOnClickListener {
            ivRevealing.isSelected = !ivRevealing.isSelected
        }
        ivRevealing.isSelected = true
        // A view keeps one click listener, so this toggle is what runs on taps. It compares
        // inputType with exactly TEXT|PASSWORD: a match becomes a visible password with the open
        // eye; any other value, including one with extra flags, becomes masked with the closed
        // eye.
        ivRevealing.setOnClickListener {
            if (etPwd.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                etPwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                ivRevealing.setImageResource(R.drawable.privetec_account_item_open_eye)
            } else {
                etPwd.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                ivRevealing.setImageResource(R.drawable.privetec_account_item_close_eye)
            }
            // Puts the cursor after the last character, e.g. index 8 for an 8-character password,
            // so typing continues at the end after the type switch.
            etPwd.setSelection(etPwd.text.length)
        }
        tvForgetPwd.setOnClickListener { forgetPasswordListener?.onForgetPasswordClick() }

        // NEXT and DONE are consumed after notifying the listener, so the IME skips its own
        // action; other actions return false for default handling.
        etPwd.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                if (null != editListener) {
                    editListener!!.onEditorActionListener()
                }
                return@setOnEditorActionListener true
            }
            false
        }
        // Only afterTextChanged forwards anything, so the listener hears of each finished edit,
        // including every typed character.
        etPwd.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if (null != editListener) {
                    editListener!!.afterTextChanged(s)
                }
            }
        })
    }

    fun setOnEditorActionListener(listener: OnEditorActionListener){
        editListener = listener
    }

    fun setOnForgetPasswordListener(listener: OnForgetPasswordListener){
        forgetPasswordListener = listener
    }

    interface OnForgetPasswordListener{
        fun onForgetPasswordClick()
    }

    /**
     * Both members are abstract; implementers must handle text changes as well as editor actions.
     */
    interface OnEditorActionListener{
        fun afterTextChanged(editable: Editable?)
        fun onEditorActionListener()
    }

    /**
     * Returns the plain text whether it is currently shown or masked.
     */
    fun getPassword():String{
        return etPwd.text.toString()
    }
}
