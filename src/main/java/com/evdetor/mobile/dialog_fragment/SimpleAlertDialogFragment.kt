/*
 * Builds and shows simple alert dialogs whose text, buttons, gravity and theme travel in a
 * Parcelable DialogInfo stored in the fragment arguments under "info". The factory methods turn
 * string resources or plain strings into a DialogInfo and wrap it in a new fragment.
 * onCreateDialog reads it back, and DialogInfo.buildDialog turns it into an AlertDialog with this
 * fragment as the click listener for every button. toBundle and restoreAndShow work as a pair: one
 * saves the tag and arguments, the other later shows the same dialog again.
 */
package com.evdetor.mobile.dialog_fragment

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import kotlinx.parcelize.Parcelize
import app.resources2.AppUtils

open class SimpleAlertDialogFragment : NotifyingDialogFragment() {

    /**
     * Every field is optional, and a null field leaves that part out of the dialog. For example, a
     * null neutralButton means there is no neutral button.
     */
    @Parcelize
    data class DialogInfo(
        val message: String? = null,
        val title: String? = null,
        val negativeButton: String? = null,
        val positiveButton: String? = null,
        val neutralButton: String? = null,
        val gravity: Int? = null,
        @StyleRes val theme: Int? = null,
    ) : Parcelable {
        /**
         * Resource-id form of the constructor. Each id goes through resolveString, so a null or
         * negative id becomes a null field.
         */
        constructor(
            @StringRes messageId: Int? = null,
            @StringRes titleId: Int? = null,
            @StringRes negativeButtonId: Int? = null,
            @StringRes positiveButtonId: Int? = null,
            @StringRes neutralButtonId: Int? = null,
            gravity: Int? = null,
            @StyleRes theme: Int? = null,
        ) : this(
            message = SimpleAlertDialogFragment.resolveString(messageId),
            title = SimpleAlertDialogFragment.resolveString(titleId),
            negativeButton = SimpleAlertDialogFragment.resolveString(negativeButtonId),
            positiveButton = SimpleAlertDialogFragment.resolveString(positiveButtonId),
            neutralButton = SimpleAlertDialogFragment.resolveString(neutralButtonId),
            gravity, theme
        )

        /**
         * One listener serves all three buttons, so it has to tell them apart by the button index
         * it receives.
         */
        fun buildDialog(activity: Activity, listener: DialogInterface.OnClickListener): AlertDialog {
            // With a theme, the builder uses that style resource. Without one, it uses the
            // activity's default dialog theme.
            val builder =
                theme?.let { AlertDialog.Builder(activity, it) }
                    ?: AlertDialog.Builder(activity)

            message?.let { builder.setMessage(it) }
            title?.let { builder.setTitle(it) }
            negativeButton?.let { builder.setNegativeButton(it, listener) }
            positiveButton?.let { builder.setPositiveButton(it, listener) }
            neutralButton?.let { builder.setNeutralButton(it, listener) }

            val dialog = builder.create()

            // The message view only exists once the dialog is shown, so the lookup runs then and
            // the movement method is only set when the view exists. With it set, links in the
            // message can be clicked.
            dialog.setOnShowListener {
                val textView = dialog.findViewById<TextView?>(android.R.id.message)
                textView?.movementMethod = LinkMovementMethod.getInstance()
            }

            return dialog
        }
    }

    companion object FACTORY {
        /**
         * The fixed-arity overloads pass null for the missing buttons. Because they are JvmStatic,
         * Java callers also get these shorter forms.
         */
        @JvmStatic
        fun newFromResources(
            @StringRes titleResId: Int?,
            @StringRes messageResId: Int?,
            @StringRes positiveButton: Int?
        ) = newFromResources(titleResId, messageResId, positiveButton, null, null)

        @JvmStatic
        fun newFromResources(
            @StringRes titleResId: Int?,
            @StringRes messageResId: Int?,
            @StringRes positiveButton: Int?,
            @StringRes negativeButton: Int?
        ) = newFromResources(titleResId, messageResId, positiveButton, negativeButton, null)

        @JvmStatic
        fun newFromResources(
            @StringRes titleResId: Int?,
            @StringRes messageResId: Int?,
            @StringRes positiveButton: Int? = null,
            @StringRes negativeButton: Int? = null,
            @StringRes neutralButton: Int? = null,
        ) = newInstance(
            DialogInfo(
                message = resolveString(messageResId),
                title = resolveString(titleResId),
                positiveButton = resolveString(positiveButton),
                negativeButton = resolveString(negativeButton),
                neutralButton = resolveString(neutralButton),
            )
        )

        @JvmStatic
        fun newFromStrings(
            title: String?,
            message: String?,
            positiveButtonText: String?
        ) = newFromStrings(title, message, positiveButtonText, null)

        @JvmStatic
        fun newFromStrings(
            title: String?,
            message: String?,
            positiveButtonText: String? = null,
            negativeButtonText: String? = null
        ) = newInstance(
            DialogInfo(title = title, message = message, negativeButton = negativeButtonText, positiveButton = positiveButtonText)
        )

        /**
         * Reverses toBundle: the saved "args" bundle becomes the new fragment's arguments, and the
         * fragment is shown under the saved "tag".
         */
        fun restoreAndShow(fragMan: FragmentManager, state: Bundle) {
            SimpleAlertDialogFragment().apply {
                arguments = state.getBundle("args")
                show(fragMan, state.getString("tag"))
            }
        }

        fun createWithMessage(@StringRes text: Int?) = newInstance(
            DialogInfo(message = resolveString(text), positiveButton = resolveString(android.R.string.ok))
        )

        /**
         * For example, null gives null, -1 gives null, and a real string id gives its text through
         * AppUtils.getString.
         */
        fun resolveString(@StringRes id: Int?): String? {
            // Negative ids stand for "no text"
            id?.takeIf { it > -1 }?.let { return AppUtils.getString(it) }
            return null
        }

        fun newInstance(info: DialogInfo) = SimpleAlertDialogFragment().apply {
            arguments = Bundle(1).apply {
                putParcelable("info", info)
            }
        }

        /**
         * Uses the same "info" key that onCreateDialog reads, and stores the listener name under
         * the key that withListener writes.
         */
        fun createArguments(info: DialogInfo, listener: String?) = Bundle(2).apply {
            putParcelable("info", info)
            putString("com.evdetor.mobile.dialog_fragment.LISTENER", listener)
        }
    }

    /**
     * Set in onCreateDialog. If the arguments hold no "info", it stays unset and the read in
     * buildDialog's call throws.
     */
    private lateinit var info: DialogInfo

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        requireArguments().getParcelable<DialogInfo>("info")?.let { info = it }
        // The fragment itself is passed as the listener for every button.
        return info.buildDialog(requireActivity(), this)
    }

    fun withListener(listener: String?) = apply {
        // Creates the arguments bundle when none exists, so this can be chained right after
        // construction. It returns this fragment.
        val args = arguments ?: Bundle(1).also { arguments = it }
        args.putString("com.evdetor.mobile.dialog_fragment.LISTENER", listener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // DialogFragment builds its dialog before onCreateView, so info and the dialog window are
        // available here. A stored gravity is written into the window's layout attributes.
        info.gravity?.apply {
            val attr = dialog?.window?.attributes
            attr?.gravity = this
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Holds just what restoreAndShow needs: the tag, and the arguments, which already include
     * "info" and any listener name.
     */
    fun toBundle() = Bundle(2).apply {
        putString("tag", tag)
        putBundle("args", arguments)
    }
}
