/*
 * A vertical form row wraps an EditText between a label and an error line, and it mirrors each
 * edit into a bound String? property. The constructor inflates the layout, hooks the input's text
 * watcher to this view, and applies the label, hint and input type from XML attributes. Later,
 * bind copies the property's value into the field, and from then on each change is written back
 * through the property reference. Until bind has run, edits are only logged.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import app.ui.binding.FormFieldBinding
import app.resources2.AppUtils
import logging.Logger2
import nl.snp.mobile.R
import kotlin.reflect.KMutableProperty0

class FormFieldView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),
    TextWatcher {
    private lateinit var binding: FormFieldBinding
    private lateinit var boundProp: KMutableProperty0<String?>

    val input: EditText
        get() = binding.input

    val propName: String
        get() = boundProp.name

    init {
        initView(attrs)
    }

    private fun initView(attrs: AttributeSet?) {
        /// inflate first
        binding = FormFieldBinding.inflate(LayoutInflater.from(context), this)

        orientation = VERTICAL

        setOnClickListener {
            input.requestFocus()
        }

        // then read our styled attributes
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FormFieldView)

        input.apply {
            // The attribute positions follow the styleable array: 2 is the input type, which
            // defaults to plain text, 1 is the hint and 0 is the label.
            inputType = typedArray.getInt(2, InputType.TYPE_CLASS_TEXT)
            hint = typedArray.getString(1)

            addTextChangedListener(this@FormFieldView)
        }

        // This assignment goes through the label setter, so a missing attribute hides the label
        // view.
        label = typedArray.getString(0)

        typedArray.recycle()
    }

    var label: String?
        get() = binding.label.text.toString()
        set(v) {
            binding.label.apply {
                text = v
                // Null hides the label completely, and the getter then reads back an empty string
                // rather than null.
                visibility = if (v != null) View.VISIBLE else View.GONE
            }
        }

    var error: String? = null
        set(v) {
            field = v
            binding.error.apply {
                text = v
                visibility = if (v != null) VISIBLE else GONE
            }
            // Besides showing the message, this switches the underline to the error colour while
            // an error is set, and back to normal when the error is cleared with null.
            binding.line.setBackgroundColor(AppUtils.getColor(
                    if (v != null) R.color.form_field_line_error else R.color.form_field_line_normal))
        }

    var text: String
        get() = binding.input.text.toString()
        set(v) {
            binding.input.setText(v)
        }

    /**
     * Text is set while the text listener is detached, so the change that setText reports is not
     * written into prop or any earlier bound property. A null value falls back to nullVal, then to "".
     */
    fun bind(prop: KMutableProperty0<String?>, nullVal: String? = null) {
        val v = prop.get() ?: nullVal ?: ""
        input.removeTextChangedListener(this)
        text = v
        input.addTextChangedListener(this)
        boundProp = prop
    }

    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
        if (::boundProp.isInitialized) {
            // The whole current text is written each time, not only the changed range.
            boundProp.set(charSequence.toString())
        }
        else {
            Logger2.d("onTextChanged boundProp not initialized")
        }
    }

    override fun afterTextChanged(editable: Editable?) {}
}
