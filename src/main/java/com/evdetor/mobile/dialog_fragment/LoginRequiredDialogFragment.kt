/*
 * Shows a two-button alert asking the user to log in, with a caller-chosen string as the message,
 * and also acts as a listener for notifying dialogs. show builds the texts through FACTORY, passes
 * the key "LoginRequiredDialog" to FACTORY.createArguments, and shows the fragment under that same
 * tag. A positive click from a dialog whose listenerKey equals that string launches
 * LoggedOutActivity.launchLogout. Every other callback is handed to
 * NotifyingDialogFragmentDefaults.
 */
package com.evdetor.mobile.dialog_fragment

import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import com.evdetor.mobile.activity.auth.LoggedOutActivity
import nl.snp.mobile.R

class LoginRequiredDialogFragment : SimpleAlertDialogFragment(), NotifyingDialogFragment.Listener {
  companion object {
    fun show(@StringRes reason: Int, fm: FragmentManager) =
      LoginRequiredDialogFragment()
        .run {
          val info = DialogInfo(
            title = FACTORY.resolveString(R.string.login),
            message = FACTORY.resolveString(reason),
            positiveButton = FACTORY.resolveString(R.string.login),
            negativeButton = FACTORY.resolveString(android.R.string.cancel)
          )

          arguments = FACTORY.createArguments(info, "LoginRequiredDialog")
          show(fm, "LoginRequiredDialog")
        }
  }

  override fun onPositiveClick(ndf: NotifyingDialogFragment) {
    // Only the exact key string used in show triggers logout; any other key falls through to the
    // default result handler.
    when (ndf.listenerKey) {
      "LoginRequiredDialog" -> LoggedOutActivity.launchLogout(requireActivity())
      else -> NotifyingDialogFragmentDefaults.onDialogResult(this, ndf)
    }
  }

  override fun onDismissed(fragment: NotifyingDialogFragment) {
    NotifyingDialogFragmentDefaults.onDialogDismissed(this, fragment)
  }

  override fun onNegativeClick(fragment: NotifyingDialogFragment) {
    NotifyingDialogFragmentDefaults.onDialogNegative(this, fragment)
  }

  override fun onNeutralClick(fragment: NotifyingDialogFragment) {
    NotifyingDialogFragmentDefaults.onDialogNeutral(this, fragment)
  }
}
