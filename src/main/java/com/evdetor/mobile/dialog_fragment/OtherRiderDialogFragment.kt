/*
 * Shows one OtherRider in a dialog built around OtherRiderView. withRider stores the rider in the
 * arguments under ExtraKeys.EXTRA_ITEM and returns the fragment for chaining; the lazy rider
 * property reads it back when onCreateDialog runs.
 */
package com.evdetor.mobile.dialog_fragment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.Parcelable
import app.track.ExtraKeys
import com.evdetor.mobile.lib.model.OtherRider
import com.evdetor.mobile.views.OtherRiderView

class OtherRiderDialogFragment : NotifyingDialogFragment() {
  /**
   * Throws if there are no arguments or no parcel under the key, and the cast throws if the parcel
   * is another type; the bundle is read once per instance.
   */
  val rider by lazy { (arguments?.getParcelable<Parcelable>(ExtraKeys.EXTRA_ITEM) as OtherRider?)!! }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    return AlertDialog.Builder(requireActivity(), nl.snp.mobile.R.style.Theme_AppCompat_Light_Dialog_MinWidth)
      .setView(OtherRiderView(requireActivity()).apply { setOtherRider(rider) })
      .create()
  }

  fun withRider(rider: OtherRider): OtherRiderDialogFragment {
    arguments = Bundle(1).apply { putParcelable(ExtraKeys.EXTRA_ITEM, rider) }
    return this
  }
}
