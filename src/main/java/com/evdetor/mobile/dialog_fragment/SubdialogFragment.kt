/*
 * Shows a preference screen from an XML resource inside a dialog, with a title and a confirm
 * button that dismisses it. newInstance stores the XML id and title id in the arguments.
 * onViewCreated then adds a SubdialogPreferenceFragment as a child. That child inflates the XML,
 * disables each top-level preference, and hands itself to the hosting activity if the activity
 * implements SubdialogListener.
 */
package com.evdetor.mobile.dialog_fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.annotation.XmlRes
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceFragmentCompat
import app.ui.binding.ConfirmDialogBinding
import nl.snp.mobile.R

class SubdialogFragment : DialogFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // After recreation, the child fragment manager restores the child on its own, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            childFragmentManager
                .beginTransaction()
                .add(R.id.v_dialog_content, createContentFragment())
                .commit()
        }

        val dialogBinding = ConfirmDialogBinding.bind(view)
        // requireArguments throws if the fragment was made without arguments, as newInstance would
        // supply.
        dialogBinding.title.setText(requireArguments().getInt(titleIdKey))
        dialogBinding.confirm.setOnClickListener { dismiss() }
    }

    private fun createContentFragment() = SubdialogPreferenceFragment().apply {
        arguments = Bundle(1).apply {
            // Copies the XML id from this dialog's arguments, or 0 when they are missing.
            putInt(resourceIdKey, this@SubdialogFragment.arguments?.getInt(resourceIdKey) ?: 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_subdialog, container, false)

    class SubdialogPreferenceFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Set before the XML is inflated, so the preferences read their values from this named
            // store.
            preferenceManager.sharedPreferencesName = "com.evdetor.mobile"
            setPreferencesFromResource(arguments?.getInt(resourceIdKey) ?: 0, null)

            (0 until preferenceScreen.preferenceCount).forEach {
                preferenceScreen.getPreference(it).isEnabled = false
            }

            (activity as? SubdialogListener)?.onPreferencesCreated(this)
        }
    }

    interface SubdialogListener {
        fun onPreferencesCreated(fragment: PreferenceFragmentCompat)
    }

    companion object FACTORY {
        private val resourceIdKey = "RESOURCE_ID"
        private val titleIdKey = "TITLE_ID"

        fun newInstance(@XmlRes resourceId: Int, @StringRes titleId: Int) = SubdialogFragment().apply {
            arguments = Bundle(2).apply {
                putInt(resourceIdKey, resourceId)
                putInt(titleIdKey, titleId)
            }
        }
    }
}
