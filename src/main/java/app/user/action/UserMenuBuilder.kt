/*
 * Assembles the action menu for a user: subclasses override the three hooks, and buildMenu keeps
 * only actions whose hasHandler() is true.
 */
package app.user.action

import actionhost.ActionHost
import com.evdetor.mobile.lib.model.users.RWUser

abstract class UserMenuBuilder {
    class UserMenu(private val user: RWUser, val menuActions: List<UserAction>, val primaryAction: UserAction?, val secondaryAction: UserAction?)

    fun buildMenu(user: RWUser, host: ActionHost): UserMenu {
        return UserMenu(
            user = user,
            menuActions = getMenuActions(host, user).filter { it.hasHandler() },
            primaryAction = getPrimaryAction(host, user)?.takeIf { it.hasHandler() },
            secondaryAction = getSecondaryAction(host, user)?.takeIf { it.hasHandler() },
        )
    }

    /**
     * The defaults give an empty menu with no primary or secondary action.
     */
    protected open fun getMenuActions(host: ActionHost, user: RWUser): List<UserAction> = emptyList()
    protected open fun getPrimaryAction(host: ActionHost, user: RWUser): UserAction? = null
    protected open fun getSecondaryAction(host: ActionHost, user: RWUser): UserAction? = null

}
