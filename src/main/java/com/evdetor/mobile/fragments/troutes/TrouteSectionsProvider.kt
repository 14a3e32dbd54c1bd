/*
 * Supplies the social menu actions for a troute (comments, like and unlike), all bound to the same
 * action host and troute data.
 */
package com.evdetor.mobile.fragments.troutes

import actionhost.ActionHost
import app.storage.TrouteData
import app.troute.actions.LikeTrouteAction
import app.troute.actions.MenuActionFactory
import app.troute.actions.ShowTrouteCommentsAction
import app.troute.actions.UnlikeTrouteAction
import app.troute.actions.TrouteAction

class TrouteSectionsProvider : MenuActionFactory<TrouteData>() {
    /**
     * Builds a new list on every call, in the fixed order comments, like, unlike.
     */
    override fun createMenuActions(host: ActionHost, data: TrouteData): List<TrouteAction> = listOf(
        ShowTrouteCommentsAction(host, data),
        LikeTrouteAction(host, data),
        UnlikeTrouteAction(host, data))
}
