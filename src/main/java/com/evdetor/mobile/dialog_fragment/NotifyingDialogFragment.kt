/*
 * Base dialog that turns button presses and dismissal into Listener callbacks, resolving the
 * listener at each event instead of holding a reference. The listener is looked up first by the
 * tag stored in the arguments, searching the parent fragment manager and then the child managers
 * of its added fragments. If that finds nothing, it falls back to the parent fragment and finally
 * the activity. Only the first button press is forwarded and remembered in dismissClick. Callers
 * can also store one Parcelable and one String in the fragment's arguments.
 */
package com.evdetor.mobile.dialog_fragment

import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import logging.Logger2

open class NotifyingDialogFragment : DialogFragment(), DialogInterface.OnClickListener {
    enum class DismissClick { Positive, Negative, Neutral, None }

    var dismissClick: DismissClick = DismissClick.None
        private set

    var wasStateSaved: Boolean = false
        private set

    var listenerKey: String? = null
        private set

    interface Listener {
        fun onPositiveClick(frg: NotifyingDialogFragment)
        fun onNegativeClick(frg: NotifyingDialogFragment)
        fun onNeutralClick(frg: NotifyingDialogFragment)
        fun onDismissed(frg: NotifyingDialogFragment)
    }

    private fun findListener(): Listener? {
        val ftmgr = if (isAdded) parentFragmentManager else null

        // When the fragment is not added, the tag search is skipped and only the parent fragment
        // or the activity can serve as listener.
        val result = if (ftmgr == null) null else findListenerInManager(ftmgr)
        if (result != null) return result

        return parentFragment as? Listener
                ?: activity as? Listener
    }

    private fun findListenerInManager(ftmgr: FragmentManager?): Listener? {
        val key = listenerKey ?: return null
        ftmgr ?: return null
        val result = ftmgr.findFragmentByTag(key) as? Listener
        if (result != null) return result

        // Search the child managers of the added fragments
        return ftmgr.fragments.asSequence().filter { it.isAdded }.mapNotNull {
            findListenerInManager(it.childFragmentManager)
        }.firstOrNull()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stays true once set, so callers can check it before acting on a dialog whose state has
        // already been saved.
        wasStateSaved = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listenerKey = arguments?.getString(PARAMS_LISTENER_KEY)
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val click = when (which) {
            DialogInterface.BUTTON_POSITIVE -> DismissClick.Positive
            DialogInterface.BUTTON_NEGATIVE -> DismissClick.Negative
            DialogInterface.BUTTON_NEUTRAL -> DismissClick.Neutral
            else -> DismissClick.None
        }

        // Only the first recognised press counts: Positive then Negative forwards Positive and
        // drops Negative. An unrecognised value of which leaves dismissClick at None, so a later
        // press is still accepted.
        if(dismissClick != DismissClick.None) {
            Logger2.debug("onClick: Ignoring duplicate click ($click) following $dismissClick")
            return
        }
        dismissClick = click

        val handler: Listener? = findListener()
        if (handler != null) {
            when(click) {
                DismissClick.Positive -> handler.onPositiveClick(this)
                DismissClick.Negative -> handler.onNegativeClick(this)
                DismissClick.Neutral -> handler.onNeutralClick(this)
                else -> Logger2.warn("onClick: Unknown click type $which")
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Sent on every dismissal, including after a button press; dismissClick tells the listener
        // which button, if any, closed the dialog.
        findListener()?.onDismissed(this)
        super.onDismiss(dialog)
    }

    val parcelArg: Parcelable?
        get() {
            return arguments?.getParcelable(PARAMS_PARCEL)
        }

    val stringArg: String?
        get() {
            return arguments?.getString(PARAMS_STRING)
        }

    fun setParcelArg(value: Parcelable?) {
        // Creates and attaches an arguments bundle on first use, so the value lands in the
        // fragment's own arguments.
        val args = this.arguments ?: Bundle().also {
            this.arguments = it
        }

        args.putParcelable(PARAMS_PARCEL, value)
    }

    fun setStringArg(value: String?) {
        val args = this.arguments ?: Bundle().also {
            this.arguments = it
        }

        args.putString(PARAMS_STRING, value)
    }

    companion object {
        private const val PARAMS_LISTENER_KEY = "com.evdetor.mobile.dialog_fragment.LISTENER"
        private const val PARAMS_PARCEL = "com.rwgps.mobile.ndf.rwtag.parcel"
        private const val PARAMS_STRING = "com.rwgps.mobile.ndf.rwtag.string"
    }
}
