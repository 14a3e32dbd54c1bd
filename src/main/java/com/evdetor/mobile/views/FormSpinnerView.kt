/*
 * A vertical form row wraps a Spinner with a label and an error line, and a Binder links the
 * selection to caller code. The constructor inflates the layout, fills the spinner from a
 * string-array resource if XML names one, registers this view as the selection listener and
 * applies the label. bind selects the first item the Binder accepts and keeps the Binder, and
 * after that each selection change goes to its onSelected.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import app.ui.binding.SpinnerFieldBinding
import app.resources2.AppUtils
import nl.snp.mobile.R

class FormSpinnerView : LinearLayout, AdapterView.OnItemSelectedListener {
    private val binding: SpinnerFieldBinding
    private lateinit var binder: Binder

    val spinner: Spinner
        get() = binding.spinner

    val propName: String
        get() = binder.name

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int = 0)
            : super(context, attrs, defStyle) {

        inflate(context, R.layout.view_form_spinner, this)
        binding = SpinnerFieldBinding.bind(this)

        orientation = VERTICAL

        setOnClickListener { spinner.performClick() }

        val typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.FormSpinnerView)

        // Attribute 1 holds the item array resource. A value of -1 means none was given, and no
        // adapter is set here.
        val xArrayRes = typedArray.getResourceId(1, -1)
        if (xArrayRes != -1) {
            val items = context.resources.getStringArray(xArrayRes)
            setItems(items.toList())
        }

        spinner.onItemSelectedListener = this
        label = typedArray.getString(0)

        typedArray.recycle()
    }

    var label: String?
        get() = binding.labelText.text.toString()
        set(v) {
            binding.labelText.text = v
            binding.labelText.visibility = if (v != null) View.VISIBLE else View.GONE
        }

    var error: String? = null
        set(v) {
            field = v
            binding.errorText.apply {
                text = v
                visibility = if (v != null) VISIBLE else GONE
            }
            binding.dividerView.setBackgroundColor(AppUtils.getColor(
                    if (v != null) R.color.form_field_line_error else R.color.form_field_line_normal))
        }

    fun bind(prop: Binder) {
        var idx = -1
        // This is a linear scan in which the first matching position wins; if nothing matches, the
        // current selection stays as it is.
        for (i in 0 until spinner.count) {
            if (prop.matches(spinner.getItemAtPosition(i), i)) {
                idx = i
                break
            }
        }

        if (idx >= 0) {
            spinner.setSelection(idx)
        }
        binder = prop
    }

    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
        if (::binder.isInitialized) {
            binder.onSelected(spinner.getItemAtPosition(i), i)
        }
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {
        if (::binder.isInitialized) {
            // When nothing is selected, it is reported as a null value at position -1.
            binder.onSelected(null, -1)
        }
    }

    fun setItems(items: List<*>) {
        // Items are shown through their toString values in the platform's simple spinner layouts,
        // and each call replaces the adapter.
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
    }

    /**
     * A Binder connects the spinner to a field: matches picks the initial position, onSelected
     * receives later choices, and name is exposed as propName.
     */
    abstract class Binder {
        abstract fun matches(value: Any?, i: Int) : Boolean
        abstract fun onSelected(value: Any?, i: Int)
        abstract val name: String
    }
}
