/*
 * Shows a POI in a dialog built around PoiView and turns the view's action clicks into dialog
 * button events. newInstance stores the POI in the arguments, and the lazy poi property reads it
 * back, falling back to an empty POI() when absent. onActionClicked maps each action view id to a
 * DialogInterface button constant, passes it to onClick, then dismisses.
 */
package com.evdetor.mobile.dialog_fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import app.track.ExtraKeys
import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.views.PoiView
import nl.snp.mobile.R

class PoiDialogFragment : NotifyingDialogFragment() {
  companion object {
    fun newInstance(poi: POI): PoiDialogFragment {
      val fragment = PoiDialogFragment()
      fragment.arguments = Bundle(1).apply { putParcelable(ExtraKeys.EXTRA_ITEM, poi) }
      return fragment
    }
  }

  val poi by lazy { arguments?.getParcelable<POI>(ExtraKeys.EXTRA_ITEM) ?: POI() }

  /**
   * info and remove both map to BUTTON_POSITIVE; an id outside these four sends no button event,
   * but the dialog is still dismissed.
   */
  private fun onActionClicked(v: View) {
    when (v.id) {
      R.id.info -> onClick(null, DialogInterface.BUTTON_POSITIVE)
      R.id.edit -> onClick(null, DialogInterface.BUTTON_NEUTRAL)
      R.id.move -> onClick(null, DialogInterface.BUTTON_NEGATIVE)
      R.id.remove -> onClick(null, DialogInterface.BUTTON_POSITIVE)
    }

    dismiss()
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val adb = AlertDialog.Builder(requireActivity(), R.style.Theme_AppCompat_Light_Dialog_MinWidth)
    val v = PoiView(requireActivity()).apply {
      setPoi(this@PoiDialogFragment.poi)
      this.orientation = LinearLayout.VERTICAL
      this.listener = View.OnClickListener { v -> onActionClicked(v) }
    }

    return v.run { adb.setView(v).create() }
  }
}
