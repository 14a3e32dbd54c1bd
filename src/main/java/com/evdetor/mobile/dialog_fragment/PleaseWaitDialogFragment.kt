/*
 * Shows a wait message in a dialog whose content comes from the dialog_please_wait layout.
 * newInstance puts the string resource id into the arguments under "message", onCreate copies it
 * into message, and onCreateView sets it on the layout's message TextView, so arguments must exist
 * before onCreate.
 */
package com.evdetor.mobile.dialog_fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import nl.snp.mobile.R

class PleaseWaitDialogFragment : DialogFragment() {
  var message: Int = 0
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // requireArguments throws when no arguments were set; a bundle without the "message" key
    // yields 0.
    message = requireArguments().getInt("message")
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val v = inflater.inflate(R.layout.dialog_please_wait, container, false)
    val m = v.findViewById<TextView>(R.id.message)
    m.setText(message)

    return v
  }

  companion object {
    fun newInstance(@StringRes msgId: Int): PleaseWaitDialogFragment {
      val f = PleaseWaitDialogFragment()
      f.arguments = Bundle(1).apply { putInt("message", msgId) }
      return f
    }
  }
}
