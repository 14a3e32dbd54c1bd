/*
 * Lets the user tick any number of labelled choices and, on OK, hands the keys of the ticked ones
 * to an ItemSelectionListener. create packs the items and an optional listener tag into the
 * arguments. onCreate reads them back and reapplies any saved checkbox states, onCreateDialog
 * builds the multi-choice list, and each tick updates the matching Item in place.
 * onSaveInstanceState writes the current ticks so they survive recreation.
 */
package com.evdetor.mobile.dialog_fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.DialogFragment
import nl.snp.mobile.R
import app.selection.ItemSelectionListener

/**
 * Instances should come from create, so the "items" argument is always present for onCreate's !!;
 * the public no-arg constructor is there for the system to recreate the fragment with its arguments.
 */
class KeyValueChooserDialogFragment constructor() : DialogFragment(),
    DialogInterface.OnMultiChoiceClickListener,
    DialogInterface.OnClickListener {

    companion object KeyValueChooserFactory {
        fun create(items: List<Item>, listenerTag: String?): KeyValueChooserDialogFragment {
            val kvcdf = KeyValueChooserDialogFragment()
            // 4 is only a capacity hint for the Bundle; two entries are stored.
            val args = Bundle(4)
            args.putParcelableArrayList("items", ArrayList(items))
            args.putString("listenerTag", listenerTag)
            kvcdf.setArguments(args)
            return kvcdf
        }

    }

    /**
     * choice is the label shown in the list and key is what the listener receives; selected is
     * mutable so the checkbox callbacks can update it.
     */
    class Item(val choice: String, val key: String, var selected: Boolean) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(choice)
            dest.writeString(key)
            dest.writeInt((if (selected) 1 else 0))

        }

        class ItemCreator : Parcelable.Creator<Item> {
            override fun createFromParcel(source: Parcel): Item {
                // Strings are read back in the order written, choice then key, and the non-null
                // String fields mean neither was written as null.
                return Item(source.readString()!!, source.readString()!!, source.readInt() != 0)
            }

            override fun newArray(size: Int): Array<Item?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Item> = ItemCreator()
        }
    }

    private var listenerTag: String? = null

    private lateinit var items: List<Item>

    /**
     * Returns null when neither the tagged fragment nor the activity implements
     * ItemSelectionListener, and in that case the OK click reports nothing.
     */
    private fun findListener(): ItemSelectionListener? {
        var output: ItemSelectionListener? = null

        // the fragment found by the listener tag takes precedence over the activity

        listenerTag?.let { tag ->
            parentFragmentManager.findFragmentByTag(tag)?.let { frag ->
                if (frag is ItemSelectionListener) {
                    return frag
                }
            }
        }

        activity?.let { act ->
            if (act is ItemSelectionListener) {
                output = act
            }
        }
        return output
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only the flags are saved, one per item in list order; onCreate applies them by index to
        // the items re-read from the arguments.
        outState.putBooleanArray("selected", items.map { it.selected }.toBooleanArray())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        builder.setTitle(R.string.publish_to)

        // The checked array is rebuilt from items, so the list shows the ticks restored in
        // onCreate.
        builder.setMultiChoiceItems(
                items.map { it.choice }.toTypedArray(),
                items.map { it.selected }.toBooleanArray(),
                this
        )

        builder.setPositiveButton(android.R.string.ok, this)

        return builder.create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = requireArguments()
        // items is lateinit and is read by onCreateDialog and onSaveInstanceState, so it has to be
        // set here; the fragment lifecycle calls onCreate before onCreateDialog.
        items = args.getParcelableArrayList<Item>("items")!!
        listenerTag = args.getString("listenerTag")

        // Saved ticks override the argument values. For example, saved [true, false] over two
        // items ticks the first item and clears the second.
        savedInstanceState?.getBooleanArray("selected")?.let { selected ->
            selected.forEachIndexed { i, value ->
                items[i].selected = value
            }
        }
    }

    override fun onClick(dialog: DialogInterface, which: Int, isChecked: Boolean) {
        // which is the row index, and it lines up with items because the labels were built by
        // mapping items in order.
        items[which].selected = isChecked
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Only the keys of ticked items are passed, in list order, so an empty list is sent when
        // nothing is ticked.
        findListener()?.onItemsChosen(
                ArrayList(items.filter { it.selected }.map { it.key }),
                this
        )
    }
}
