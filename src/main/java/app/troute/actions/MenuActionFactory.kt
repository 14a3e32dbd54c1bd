/*
 * Builds a subject's menu and primary action lists, keeping only actions whose hasHandler() is
 * true; subclasses must supply menu actions, and primary actions default to none.
 */
package app.troute.actions

import actionhost.ActionHost

abstract class MenuActionFactory<T>() {
    abstract fun createMenuActions(host: ActionHost, subject: T): List<TrouteAction>

    open fun createPrimaryActions(host: ActionHost, subject: T): List<TrouteAction> {
        return emptyList()
    }

    /**
     * Menu actions are created before primary ones, and each list is filtered separately.
     */
    fun buildActions(subject: T, host: ActionHost): ActionSet<T> {
        return ActionSet(subject,
            createMenuActions(host, subject).filter { it.hasHandler() },
            createPrimaryActions(host, subject).filter { it.hasHandler() })
    }

    class ActionSet<U>(private val subject: U, val menuActions: List<TrouteAction>, val primaryActions: List<TrouteAction>)
}
