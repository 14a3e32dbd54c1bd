/*
 * Opens the POI edit dialog when added. A positive click records an EditPOIMutation from the
 * original POI to the dialog's result and then removes the context, and any dismissal removes it
 * too.
 */
package com.evdetor.mobile.maps.planner.contexts

import android.view.View
import android.widget.ImageView
import com.evdetor.mobile.dialog_fragment.EditPoiDialogFragment
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.maps.planner.mutations.EditPOIMutation
import nl.snp.mobile.R

class PoiEditContext(private val poi: POI, host: PlannerHost): PlannerContext(host), NotifyingDialogFragment.Listener {
    private companion object {
        const val editorTag = "EditPOIContext.EditDialog"
    }

    override fun didAdd() {
        super.didAdd()
        // The dialog receives poi.copy(), while poi itself stays as the mutation's first argument.
        EditPoiDialogFragment.newInstance(poi.copy()).show(host.context.supportFragmentManager, editorTag)
    }

    override fun didRemove() {
        super.didRemove()
        // Hides the centre-bottom image when the context leaves.
        host.rootView.findViewById<ImageView>(R.id.v_image_center_bottom).visibility = View.GONE
    }

    override fun onPositiveClick(fragment: NotifyingDialogFragment) {
        when (fragment.tag) {
            // The cast is reached only for the editor tag, which is used only for the
            // EditPoiDialogFragment shown in didAdd.
            editorTag -> host.editor.addMutation(EditPOIMutation(poi, (fragment as EditPoiDialogFragment).poi))
        }
        host.removeContext(this)
    }

    override fun onNeutralClick(fragment: NotifyingDialogFragment) {
    }

    override fun onNegativeClick(fragment: NotifyingDialogFragment) {
    }

    override fun onDismissed(fragment: NotifyingDialogFragment) {
        host.removeContext(this)
    }
}
