/*
 * Groups several troute actions (download, show offline, pin and unpin) behind one save entry that
 * opens a dialog. The handler is recomputed on every read. It is null while an experience is
 * active, or when none of the grouped actions has a handler. Otherwise performSave builds the
 * actions from the same provider and shows them through ShowActionsDialogAction.
 */
package app.troute.actions

import actionhost.ActionHost
import kotlin.reflect.KSuspendFunction0
import app.actions.misc.ShowActionsDialogAction
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.lib.model.troutes.Troute
import kotlin.reflect.KFunction
import nl.snp.mobile.R

class SaveTrouteAction(host: ActionHost, troute: Troute): TrouteAction(host, troute) {
    override val titleRes: Int
        get() = R.string.save

    override val resultCode: Int
        get() = R.drawable.ic_file_download_24dp

    override val cachedTitleRes: Int?
        get() = R.drawable.ic_file_download_28dp

    /**
     * Creates fresh action instances on each call, so every read of handler checks a new set built
     * for the current troute.
     */
    private class SaveActionProvider: MenuActionFactory<Troute>() {
        override fun createMenuActions(host: ActionHost, data: Troute): List<TrouteAction> = listOf(
            DownloadTrouteAction(host, data, true),
            ShowOfflineTrouteAction(host, data),
            PinTroute(host, data),
            UnpinTrouteAction(host, data)
        )
    }

    private val actionProvider = SaveActionProvider()

    override val handler: KSuspendFunction0<Action.HandleResult>? get() {
        val isActionable = when (Experience.active()) {
            true -> {
                false
            }

            // The save entry is offered only if at least one grouped action can run; if all four
            // return no handler, the whole entry is hidden.
            false -> actionProvider.createMenuActions(host, troute).any { it.hasHandler() }
        }

        return when (isActionable) {
            false -> null
            true -> ::performSave
        }
    }

    private suspend fun performSave(): Action.HandleResult {
        val actions = actionProvider.buildActions(troute, host)
        return ShowActionsDialogAction(host, actions.menuActions).handle()
    }
}
