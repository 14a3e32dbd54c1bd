/*
 * Shows an alert dialog with a message, up to three buttons and an optional footer, each chosen by
 * a string resource id carried in an Info object. create stores the Info as a parcelable argument
 * under "info", and onCreateDialog inflates the layout. bindViews then reads the Info back through
 * getInfo and hides any button whose id is null. Every button click goes through onButtonClick,
 * which reports the button constant to onClick and then dismisses the dialog. Subclasses can
 * override bindViews or getInfo to change where the content comes from.
 */
package com.evdetor.mobile.dialog_fragment

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.TextView
import logging.Logger2
import nl.snp.mobile.R

open class CTADialogFragment : NotifyingDialogFragment() {

    companion object Factory {
        /**
         * Build instances through create so getInfo finds the "info" argument; without it,
         * bindViews logs and leaves the inflated views unset.
         */
        fun create(info: Info): CTADialogFragment {
            val f = CTADialogFragment()
            val args = Bundle()
            args.putParcelable("info", info)
            f.setArguments(args)
            return f
        }
    }

    /**
     * A null id for a button or the footer keeps it hidden, so by default only the negative button
     * shows, labelled with the platform OK string.
     */
    class Info(
        val textRes: Int, val positiveTextRes: Int? = null,
        val neutralTextRes: Int? = null, val negativeTextRes: Int? = android.R.string.ok,
        val footerTextRes: Int? = null
    ) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Each nullable id is written as a 0/1 presence flag followed by the value only when
         * present, so the write order here must match the read order in createFromParcel.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(textRes)

            if (positiveTextRes == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(positiveTextRes)
            }

            if (neutralTextRes == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(neutralTextRes)
            }

            if (negativeTextRes == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(negativeTextRes)
            }

            if (footerTextRes == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(footerTextRes)
            }
        }

        class InfoCreator : Parcelable.Creator<Info> {
            override fun createFromParcel(source: Parcel): Info {
                // Reads textRes first, then a flag for each of positive, neutral, negative and
                // footer, with the id only when the flag is nonzero. For example, a flag of 0
                // gives null, and the next readInt belongs to the following field. Kotlin
                // evaluates arguments left to right, which keeps each flag paired with its value.
                return Info(
                    source.readInt(),
                    if (source.readInt() == 0) null else source.readInt(),
                    if (source.readInt() == 0) null else source.readInt(),
                    if (source.readInt() == 0) null else source.readInt(),
                    if (source.readInt() == 0) null else source.readInt()
                )
            }

            override fun newArray(size: Int): Array<Info?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Info> = InfoCreator()
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        // When the fragment has no activity, the dialog is built without the custom view.
        activity?.layoutInflater?.let { layoutInflater ->
            layoutInflater.inflate(R.layout.dialog_cta, null, false).let { view ->
                builder.setView(view)

                // Binding happens before builder.create, so the content is already set when the
                // dialog is created.
                bindViews(view)
            }
        }

        return builder.create()
    }

    protected open fun bindViews(view: View) {
        val info = getInfo()
        if (info == null) {
            Logger2.log("onViewInflated: no info in args")
            return
        }

        view.findViewById<TextView>(R.id.v_text).setText(info.textRes)

        setupButton(view, R.id.v_button_positive, info.positiveTextRes, DialogInterface.BUTTON_POSITIVE)
        setupButton(view, R.id.v_button_neutral, info.neutralTextRes, DialogInterface.BUTTON_NEUTRAL)
        setupButton(view, R.id.v_button_negative, info.negativeTextRes, DialogInterface.BUTTON_NEGATIVE)

        // The footer is made visible only when footerTextRes is set; otherwise it keeps whatever
        // visibility the layout gives it.
        info.footerTextRes?.let { footerRes ->
            view.findViewById<TextView>(R.id.v_footer).let { footer ->
                footer.visibility = View.VISIBLE
                footer.setText(footerRes)
            }
        }
    }

    protected open fun getInfo(): Info? {
        return arguments?.getParcelable("info")
    }

    /**
     * The click listener is attached even to hidden buttons. GONE removes a button from layout, so
     * the remaining buttons take up its space.
     */
    private fun setupButton(view: View, id: Int, textRes: Int?, which: Int) {
        view.findViewById<Button>(id).apply {
            setOnClickListener { onButtonClick(this@CTADialogFragment, which, it) }

            if (textRes == null) {
                visibility = View.GONE
            } else {
                setText(textRes)
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * which is one of the DialogInterface BUTTON_ constants, and the click is reported to onClick
     * before the dialog is dismissed.
     */
    private fun onButtonClick(fragment: CTADialogFragment, which: Int, view: View) {
        fragment.onClick(null, which)
        fragment.dismiss()
    }
}
