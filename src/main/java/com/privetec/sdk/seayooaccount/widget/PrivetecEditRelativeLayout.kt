/*
 * Inflates a layout holding an EditText and a clear icon into this RelativeLayout, then sets the
 * field's input type, hint and maximum length from the PrivetecEditText XML attributes. Input
 * passes through a filter chain that drops spaces and, when a length is given, caps the length.
 * Focus and text changes drive two pieces of view state: the outer background switches between the
 * focused and unfocused drawables, and the clear icon shows while there is text. NEXT/DONE editor
 * actions and every completed text change go to the single listener registered with
 * setOnEditorActionListener.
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

/**
 * Text field with a clear icon, configured from the PrivetecEditText styleable attributes.
 */
class PrivetecEditRelativeLayout : RelativeLayout {

    private var TAG: String = "PrivetecEditRelativeLayout"

    /**
     * Single receiver for IME actions and text changes; null until setOnEditorActionListener is
     * called, and while null both events are dropped.
     */
    private var editListener: OnEditorActionListener? = null

    /**
     * This is the only constructor, so the view can be built only from XML or by a caller that
     * supplies an AttributeSet; the three child views must be looked up before initView uses the
     * lateinit fields.
     */
    constructor(context: Context, attrs: AttributeSet): super(context, attrs){
        val inflate = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflate.inflate(R.layout.privetec_account_edit_relative_layout,this, true)
        rootLayout = findViewById(R.id.privetec_account_erl_layout)
        editText = findViewById(R.id.privetec_account_erl_et_content)
        ivDelete = findViewById(R.id.privetec_account_erl_iv_delete)
        // Values are read before recycle; input type defaults to plain text and max length to -1,
        // which means no length cap.
        val obtainStyledAttributes = context.obtainStyledAttributes(attrs, R.styleable.PrivetecEditText)
        val inputType = obtainStyledAttributes.getInt(R.styleable.PrivetecEditText_edit_input_type, InputType.TYPE_CLASS_TEXT)
        val hintText = obtainStyledAttributes.getString(R.styleable.PrivetecEditText_edit_hint)
        obtainStyledAttributes.getString(R.styleable.PrivetecEditText_edit_text)
        val maxLength = obtainStyledAttributes.getInt(R.styleable.PrivetecEditText_edit_max_length, -1)
        obtainStyledAttributes.getString(R.styleable.PrivetecEditText_edit_limit)
        obtainStyledAttributes.recycle()

        editText.hint = hintText
        editText.inputType = inputType
        // Filters run in array order, each on the previous one's output, so spaces are removed
        // before the length filter counts characters.
        var filters = arrayOf(
            // strip spaces from the input
            InputFilter { source, start, end, dest, dstart, dend ->
                val pattern = Pattern.compile(" ")
                // Returns the inserted text with every space removed, e.g. pasting "a b c" inserts
                // "abc"; a replacement is returned even when nothing was removed.
                val matcher: Matcher = pattern.matcher(source)
                matcher.replaceAll("")
            }
        )
        // Example: edit_max_length=20 appends LengthFilter(20), allowing at most 20 characters
        // after spaces are stripped; leaving it unset keeps only the space filter.
        if (maxLength != -1) {
            filters = filters.plus(InputFilter.LengthFilter(maxLength))
        }
        editText.filters = filters

        focusBackground = ContextCompat.getDrawable(
            context,
            R.drawable.privetec_account_rectangle_edittext_get_focus
        )
        unFocusBackground = ContextCompat.getDrawable(
            context,
            R.drawable.privetec_account_rectangle_edittext_lost_focus
        )
        // Starts in the unfocused look with the clear icon hidden.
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
        // Clearing fires the TextWatcher below, which hides the icon and reports the now-empty
        // text to the listener.
        ivDelete.setOnClickListener { editText.text.clear() }

        // On gaining focus the icon shows only if text exists; on losing focus it is hidden even
        // when text remains.
        editText.onFocusChangeListener =
            View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
                background = if (hasFocus) focusBackground else unFocusBackground
                ivDelete.visibility =
                    if (hasFocus && editText.text.length > 0) View.VISIBLE else View.INVISIBLE
            }
        background = unFocusBackground

        // NEXT and DONE are consumed (true) after notifying the listener, so the IME's own
        // handling of them is skipped; other actions return false and get default handling.
        editText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                if (null != editListener) {
                    editListener!!.onEditorActionListener()
                }
                return@setOnEditorActionListener true
            }
            false
        }
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Unlike the focus listener, this shows the icon for any non-empty text whether or
                // not the field has focus.
                ivDelete.visibility =
                    if (s != null && s.length > 0) View.VISIBLE else View.INVISIBLE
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

    /**
     * afterTextChanged has an empty default body, so an implementer needs to supply only
     * onEditorActionListener.
     */
    interface OnEditorActionListener{
        fun afterTextChanged(editable: Editable?){

        }
        fun onEditorActionListener()
    }

    fun getTextContent():String{
        return editText.text.toString()
    }

    fun setEditEnabled(enable:Boolean){
        editText.isEnabled = enable
    }

    /**
     * requestFocus runs first; if it fires the focus listener, the assignment below still decides
     * the final background, so false leaves a focused field with the unfocused drawable.
     */
    fun enableViewState(enable:Boolean){
        editText.requestFocus()
        background = if (enable) {
            focusBackground
        } else {
            unFocusBackground
        }
    }
}
