/*
 * Phone-number field: inflates an EditText with a clear icon into this RelativeLayout, limits
 * entry to digits and at most 11 characters, and requests the numeric input type. Both
 * constructors repeat the same inflation and lookups, then call initView, which wires all
 * listeners and filters. Focus changes swap the inner root layout's background and show the clear
 * icon only when focused with text. Text changes toggle the icon and forward each completed edit,
 * and NEXT/DONE editor actions go to the one registered OnEditorActionListener. The hint is set
 * only through setTextHint.
 */
package com.privetec.sdk.seayooaccount.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.privetec.sdk.seayooaccount.R
import java.util.regex.Matcher
import java.util.regex.Pattern

class PrivetecPhoneEditRelativeLayout : RelativeLayout {

    private var TAG: String = "PrivetecEditRelativeLayout"

    private var editListener: OnEditorActionListener? = null

    /**
     * Programmatic constructor; its setup duplicates the attribute constructor, so any change to
     * setup has to be made in both.
     */
    constructor(context: Context): super(context) {
        val inflate = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflate.inflate(R.layout.privetec_account_phone_edit_relative_layout,this, true)
        rootLayout = findViewById(R.id.privetec_account_perl_layout)
        editText = findViewById(R.id.privetec_account_perl_et_content)
        ivDelete = findViewById(R.id.privetec_account_perl_iv_delete)

        focusBackground = ContextCompat.getDrawable(
            context,
            R.drawable.privetec_account_rectangle_edittext_get_focus
        )
        unFocusBackground = ContextCompat.getDrawable(
            context,
            R.drawable.privetec_account_rectangle_edittext_lost_focus
        )
        // The outer view gets the unfocused drawable here, while focus handling and
        // enableViewState later change only rootLayout's background.
        background = unFocusBackground
        ivDelete.visibility = View.INVISIBLE
        initView()
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs){
        val inflate = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflate.inflate(R.layout.privetec_account_phone_edit_relative_layout,this, true)
        rootLayout = findViewById(R.id.privetec_account_perl_layout)
        editText = findViewById(R.id.privetec_account_perl_et_content)
        ivDelete = findViewById(R.id.privetec_account_perl_iv_delete)

        focusBackground = ContextCompat.getDrawable(
            context,
            R.drawable.privetec_account_rectangle_edittext_get_focus
        )
        unFocusBackground = ContextCompat.getDrawable(
            context,
            R.drawable.privetec_account_rectangle_edittext_lost_focus
        )
        background = unFocusBackground
        ivDelete.visibility = View.INVISIBLE
        initView()
    }

    private lateinit var rootLayout:RelativeLayout
    private lateinit var editText:EditText
    private lateinit var ivDelete:ImageView
    private var focusBackground: Drawable? = null
    private var unFocusBackground: Drawable? = null
    private fun initView() {
        ivDelete.setOnClickListener { editText.text.clear() }
        // keep digits only
        val editFilter = InputFilter { source, start, end, dest, dstart, dend ->
            val pattern = Pattern.compile("\\D")
            val matcher: Matcher = pattern.matcher(source)
            matcher.replaceAll("")
        }
        with(editText) {
            onFocusChangeListener =
                View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
                    rootLayout.background = if (hasFocus) focusBackground else unFocusBackground
                    ivDelete.visibility =
                        if (hasFocus && editText.text.length > 0) View.VISIBLE else View.INVISIBLE
                }
            // NEXT and DONE are consumed after notifying the listener so the IME skips its own
            // action; any other action returns false.
            setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (null != editListener) {
                        editListener!!.onEditorActionListener()
                    }
                    return@setOnEditorActionListener true
                }
                false
            }
            // The numeric type asks the keyboard for numbers; the digit filter still removes
            // anything else that arrives, such as pasted text.
            this.inputType = InputType.TYPE_CLASS_NUMBER
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Shows the icon for any non-empty text, regardless of focus.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    ivDelete.visibility =
                        if (s != null && s.length > 0) View.VISIBLE else View.INVISIBLE
                }

                override fun afterTextChanged(s: Editable?) {
                    if (null != editListener) {
                        editListener!!.afterTextChanged(s)
                    }
                }
            })
            // The digit filter runs before LengthFilter(11), so separators never count: the
            // 13-character paste above yields 11 digits and fits whole. Assigning the array
            // replaces any filters the layout put on the EditText.
            filters = arrayOf(editFilter, InputFilter.LengthFilter(11))
        }
        // rootLayout starts unfocused; it is the view whose background focus and enableViewState
        // change.
        rootLayout.background = unFocusBackground
    }

    fun setOnEditorActionListener(listener: OnEditorActionListener){
        editListener = listener
    }

    /**
     * Both members are abstract, so implementers must provide afterTextChanged too, unlike the
     * interface of the same name in PrivetecEditRelativeLayout.
     */
    interface OnEditorActionListener{
        fun afterTextChanged(editable: Editable?)
        fun onEditorActionListener()
    }
    fun getTextContent():String{
        return editText.text.toString()
    }

    fun setEditEnabled(enable:Boolean){
        editText.isEnabled = enable
    }

    /**
     * The only way this field gets a hint, since no XML attributes are read.
     */
    fun setTextHint(hintText:String){
        editText.hint = hintText
    }

    /**
     * requestFocus comes first so that, if the focus listener runs, the background chosen here is
     * the one left in place; false gives a focused field the unfocused drawable.
     */
    fun enableViewState(enable:Boolean){
        editText.requestFocus()
        rootLayout.background = if (enable) {
            focusBackground
        } else {
            unFocusBackground
        }
    }
}
