/*
 * Builds the set of actions offered for a Troute and either shows them as a popup menu anchored to
 * a view or runs one of them directly by its class. The anonymous MenuActionFactory decides which
 * actions apply. The current trip gets none, and the compact flag swaps Download, ShowOffline and
 * Delete for Remove. Exclude appears only when a callback is given. Both showMenu and
 * performAction rebuild the list through buildActions on every call, so nothing is cached between
 * calls.
 */
package com.evdetor.mobile.managers

import actionhost.ActionHost
import android.content.Context
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import app.troute.actions.DeleteTrouteAction
import app.troute.actions.DownloadTrouteAction
import app.troute.actions.ExcludeFromGoalTrouteAction
import app.troute.actions.MenuActionFactory
import app.troute.actions.NavigateTrouteAction
import app.troute.actions.PinTroute
import app.troute.actions.RemoveTrouteAction
import app.troute.actions.ShareCardTrouteAction
import app.troute.actions.ShowOfflineTrouteAction
import app.troute.actions.TrouteAction
import app.troute.actions.UnpinTrouteAction
import com.evdetor.mobile.lib.model.troutes.Troute

class TrouteActionMenu(
        private val context: Context,
        private val actionHost: ActionHost,
        private val showActions: Boolean = true,
        private val compact: Boolean = false,
        private val callback: ExcludeFromGoalTrouteAction.GoalTrouteInfo? = null
) {

    constructor(context: Context, actionHost: ActionHost) : this(context, actionHost, true, false, null)

    private val actionsProvider = object : MenuActionFactory<Troute>() {
        override fun createMenuActions(host: ActionHost, entry: Troute): List<TrouteAction> {
            // A troute that is the current trip yields an empty list, so showMenu opens a popup
            // with no items and performAction returns false.
            val troute = entry.takeUnless { it.isCurrentTrip } ?: return listOf()
            // listOfNotNull drops the nulls produced by takeIf, takeUnless and a null callback,
            // and the remaining order is the menu order. For example, compact with no callback
            // gives Share, Navigate, Remove, Pin, Unpin.
            return listOfNotNull(
                    ShareCardTrouteAction(host, troute),
                    NavigateTrouteAction(host, troute),
                    DownloadTrouteAction(host, troute, showActions).takeUnless { compact },
                    ShowOfflineTrouteAction(host, troute).takeUnless { compact },
                    callback?.let { ExcludeFromGoalTrouteAction(host, troute, it) },
                    RemoveTrouteAction(host, troute).takeIf { compact },
                    PinTroute(host, entry),
                    UnpinTrouteAction(host, troute),
                    DeleteTrouteAction(host, troute).takeUnless { compact }
            )
        }
    }
    
    fun showMenu(anchor: View?, entry: Troute?, onDismlssed: Boolean) {
        entry ?: return
        anchor ?: return

        val popupMenu = PopupMenu(context, anchor)
        // Each MenuItem returned by menu.add becomes the key for its action, so the click listener
        // can map the tapped item back to the action that produced it.
        val actions = actionsProvider.buildActions(entry, actionHost).menuActions.associateBy { popupMenu.menu.add(it.getTitle()) }

        popupMenu.setOnMenuItemClickListener { item -> performMenuAction(actions, item) }
        popupMenu.show()
    }

    /**
     * Picks the first action that is klass or a subclass of it, starts it and returns true. It
     * returns false when no such action is built, for example DownloadTrouteAction in compact
     * mode.
     */
    fun <T: TrouteAction?> performAction(klass: Class<T>, entry: Troute): Boolean =
            actionsProvider.buildActions(entry, actionHost).menuActions.firstOrNull { klass.isAssignableFrom(it::class.java) }?.let {
                it.start()
                true
            } ?: false

    private fun performMenuAction(menuActions: Map<MenuItem, TrouteAction?>, item: MenuItem): Boolean {
        // The result is always true, even for an item missing from the map, so every click counts
        // as handled.
        return menuActions[item]?.start().let { true }
    }
}
