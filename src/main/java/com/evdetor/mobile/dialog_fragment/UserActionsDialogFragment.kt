/*
 * Shows a bottom sheet with one tappable row for each Action passed to setActions. Each row shows
 * the action's icon and title, and tapping it starts the action and closes the sheet.
 */
package com.evdetor.mobile.dialog_fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evdetor.mobile.actions.Action
import nl.snp.mobile.R

class UserActionsDialogFragment : BottomSheetDialogFragment() {
    companion object

    /**
     * Held only in this field, so setActions has to be called before the view is created. When it
     * is null, the sheet shows no rows.
     */
    private var actionList: List<Action>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_user_actions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        actionList?.forEach { action ->
            val container = view.findViewById<ViewGroup>(R.id.v_actions_container)
            val parent = layoutInflater.inflate(R.layout.row_user_action, container, false)
            parent.findViewById<ImageView>(R.id.v_action_icon).apply {
                // No icon is set when resultCode is null.
                action.resultCode?.let { setImageResource(it) }
            }
            parent.findViewById<TextView>(R.id.v_action_text).setText(action.getTitle())
            // Starts the action first, then dismisses the sheet.
            parent.setOnClickListener {
                action.start()
                dismiss()
            }
            container.addView(parent)
        }
    }

    fun setActions(list: List<Action>?) {
        actionList = list
    }
}
