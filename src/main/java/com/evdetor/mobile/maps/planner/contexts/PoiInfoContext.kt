/*
 * Shows a POI info dialog and turns its buttons into actions. A positive click records an
 * EditPOIMutation with a null new value, while neutral and negative choose an edit or move context
 * to open next. The chosen context is pushed only once the dialog is dismissed.
 */
package com.evdetor.mobile.maps.planner.contexts

import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.dialog_fragment.PoiDialogFragment
import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.maps.planner.mutations.EditPOIMutation

class PoiInfoContext(private val poi: POI, host: PlannerHost) : PlannerContext(host), NotifyingDialogFragment.Listener {
    private companion object {
        const val infoTag = "EditPOIContext.InfoDialog"
    }

    /**
     * Set by neutral or negative clicks; the last click wins, and it stays null if neither is
     * pressed.
     */
    private var childContext: PlannerContext? = null

    override fun didAdd() {
        super.didAdd()

        val infoPOI = POI(poi).apply { editable = true }
        PoiDialogFragment.newInstance(infoPOI).show(host.context.supportFragmentManager, infoTag)
    }

    override fun onDismissed(fragment: NotifyingDialogFragment) {
        // This context is removed first, so it is already gone by the time the child is pushed.
        host.removeContext(this)
        childContext?.let { host.pushContext(it) }
    }

    override fun onPositiveClick(fragment: NotifyingDialogFragment) {
        when (fragment.tag) {
            infoTag -> host.editor.addMutation(EditPOIMutation(poi, null))
        }
    }

    override fun onNeutralClick(fragment: NotifyingDialogFragment) {
        when (fragment.tag) {
            infoTag -> childContext = PoiEditContext(poi, host)
        }
    }

    override fun onNegativeClick(fragment: NotifyingDialogFragment) {
        when (fragment.tag) {
            infoTag -> childContext = MovePOIContext(poi, host)
        }
    }
}
