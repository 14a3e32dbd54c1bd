/*
 * Supplies fallback handlers for NotifyingDialogFragment.Listener callbacks; every method here has
 * an empty body, so delegating to them ignores the event.
 */
package com.evdetor.mobile.dialog_fragment

object NotifyingDialogFragmentDefaults {
  @JvmStatic
  fun onDialogResult(listener: NotifyingDialogFragment.Listener, ndf: NotifyingDialogFragment) {}
  @JvmStatic
  fun onDialogNegative(listener: NotifyingDialogFragment.Listener, ndf: NotifyingDialogFragment) {}
  @JvmStatic
  fun onDialogNeutral(listener: NotifyingDialogFragment.Listener, ndf: NotifyingDialogFragment) {}
  @JvmStatic
  fun onDialogDismissed(listener: NotifyingDialogFragment.Listener, ndf: NotifyingDialogFragment) {}
}
