/*
 * Lets the user pick a server from radio options or enter a custom URL, storing the choice in
 * preferences. Current preferences preselect a radio button and fill the custom field, which is
 * visible only while the custom option is checked. OK validates the custom URL, requiring both a
 * scheme and a host, before writing the preferences and dismissing; an invalid URL colors the
 * field and keeps the dialog open.
 */
package com.evdetor.mobile.dialog_fragment

import android.app.Dialog
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.resources2.AppUtils
import nl.snp.mobile.R

class ServerChoiceDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireActivity()
        val dialog = Dialog(context)
        dialog.setTitle("Choose Server")
        dialog.setContentView(R.layout.view_choose_server_dialog)
        dialog.window?.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.TOP)

        val serverChoices = dialog.findViewById<RadioGroup>(R.id.v_server_choices)
        val customServerView = dialog.findViewById<EditText>(R.id.v_custom_server)

        val serverChoicePref = getString(R.string.pref_server_key)
        val customServerChoicePref = getString(R.string.pref_custom_server_key)

        // The listener is set before the initial check below, so preselecting custom also reveals
        // the field.
        serverChoices.setOnCheckedChangeListener { _, checkedId ->
            customServerView.visibility = if (checkedId == R.id.v_custom) View.VISIBLE else View.GONE
        }

        dialog.findViewById<Button>(R.id.v_ok).setOnClickListener {
            if (customServerView.visibility == View.VISIBLE) {
                val url = customServerView.text.toString()
                val validUrl = Uri.parse(url)
                // For example, a bare host name with no "://" parses without a scheme and is
                // rejected.
                if (validUrl.scheme == null || validUrl.host == null) {
                    customServerView.setBackgroundColor(Color.parseColor("#FF7F3F3F"))
                    return@setOnClickListener
                }
                AppUtils.writeStringPref(context, customServerChoicePref, url)
            }

            val checkedId = serverChoices.checkedRadioButtonId
            // The stored value is the radio button's label text, so labels must match the strings
            // that serverChoiceToId maps back.
            val choiceString = serverChoices.findViewById<RadioButton>(checkedId).text
            AppUtils.writeStringPref(context, serverChoicePref, choiceString.toString())

            dismiss()
        }

        val dev = getString(R.string.pref_server_default)
        val customServer = AppUtils.readStringPref(context, customServerChoicePref, "")
        serverChoices.check(serverChoiceToId(AppUtils.readStringPref(context, serverChoicePref, dev)))
        customServerView.setText(customServer, TextView.BufferType.EDITABLE)

        return dialog
    }

    /**
     * Unknown or empty stored values select v_production.
     */
    private fun serverChoiceToId(server: String?) = when(server) {
        "prod1" -> R.id.v_prod1
        "prod2" -> R.id.v_prod2
        "dev1" -> R.id.v_dev1
        "dev2" -> R.id.v_dev2
        "beta" -> R.id.v_beta
        "custom" -> R.id.v_custom
        else -> R.id.v_production
    }
}
