/*
 * A library screen that lists offline troutes, built on DBTrouteListFragment and acting as the
 * listener for its own adapter's row buttons. Row callbacks, overflow-menu items and remove events
 * from the action host all end up in DBOfflineViewModel calls or in one removal confirmation
 * dialog. In onCreate it observes four view model streams: ids awaiting confirmation, update
 * status shown as a toast, task info passed to the adapter, and a syncing flag passed to the
 * adapter. confirmDelete stores the ids in the dialog's arguments under "toDelete", and
 * onPositiveClick reads them back when the dialog tagged "OfflineCancel" is confirmed.
 */
package app.library.empty

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.database.TrouteDao
import app.resources2.AppUtils
import app.troute.actions.NavigateTrouteAction
import app.troute.actions.RemoveTrouteAction
import app.ui.EmptyState
import com.evdetor.mobile.actions.upsells.ShowUpsellAction
import com.evdetor.mobile.adapter.DBOfflineTroutesAdapter
import com.evdetor.mobile.adapter.TrouteCursorAdapter
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.managers.TrouteActionMenu
import com.evdetor.mobile.view_models.DBOfflineViewModel
import com.evdetor.mobile.view_models.DBTrouteListViewModel
import logging.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import nl.snp.mobile.R

class OfflineTroutesFragment : DBTrouteListFragment(), DBOfflineTroutesAdapter.Listener {
    /**
     * The view model is scoped to this fragment, so every observer and call below shares one
     * instance.
     */
    private val offlineViewModel by viewModels<DBOfflineViewModel>()

    /**
     * Lazy because requireActivity only works once the fragment is attached; this fragment is
     * passed for two constructor parameters.
     */
    private val offlineAdapter: DBOfflineTroutesAdapter by lazy {
        DBOfflineTroutesAdapter(requireActivity(), this, this)
    }

    /**
     * Lazy for the same reason with requireContext; it is exposed to the base class through
     * syncManager.
     */
    private val downloadManager: TrouteActionMenu by lazy {
        TrouteActionMenu(requireContext(), actionHost, compact = true)
    }

    override fun onRemove(id: TrouteLocalId) {
        Logger2.debug("onDeleteClicked " + id.value)
        // A single id is wrapped in a list so row removal and remove-all share one confirmation
        // path.
        confirmDelete(listOf(id))
    }

    override fun onPause(id: TrouteLocalId) {
        Logger2.debug("onPauseClicked: id $id")
        // The row's pause button cancels the sync for that id.
        offlineViewModel.cancelSync(id)
    }

    override fun onNavigate(id: TrouteLocalId) {
        // An id with no stored troute is ignored.
        val troute = TrouteDao.findById(id) ?: return

        // Navigation starts only for troutes that need no download; the rest have their download
        // retried through the view model.
        if (troute.doesNotNeedDownloaded) {
            syncManager.performAction(NavigateTrouteAction::class.java, troute)
        } else {
            offlineViewModel.requestSync(id)
        }
    }

    override fun getEmptyState(): EmptyState {
        // The Offline permission selects the empty state: without it, the button starts an upsell;
        // with it, the button opens a URI through a view intent.
        if (!Account.get().hasPermission(Account.Permission.Offline)) {
            return EmptyState(
                R.string.library_empty_title_offline_free,
                R.drawable.offline_empty,
                R.string.library_empty_text_offline,
                R.string.library_empty_button_offline_free,
            ) {
                ShowUpsellAction(actionHost, "offline_maps").start()
            }
        } else {
            return EmptyState(
                R.string.library_empty_title_offline, R.drawable.offline_empty,
                R.string.library_empty_text_offline, R.string.library_empty_button_offline,
            ) {
                val uri = Uri.parse("rwgps://app/home#find")
                val intent: Intent =
                    AppUtils.newUriViewIntent(uri)
                startActivity(intent)
            }
        }
    }

    override fun showProgress(progress: DBTrouteListViewModel.Progress?) {
        // Returns silently if the view is not created yet or has no status group.
        val vStatus = view?.findViewById<ViewGroup>(R.id.v_status_status) ?: return

        // A null progress only hides the group, leaving the last percent and message in place.
        val isVisible = progress != null
        if (progress != null) {
            val pb: ProgressBar = vStatus.findViewById(R.id.v_status_progress)
            pb.progress = progress.percent

            val message: TextView = vStatus.findViewById(R.id.v_status_text)
            message.text = progress.message
        }

        vStatus.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ids arrive here after remove_all calls loadAllIds, and go through the same confirmDelete
        // as a single removal.
        offlineViewModel.getLoadedIds().observe(this) { ids ->
            ids?.consumeWith { confirmDelete(it) }
        }

        offlineViewModel.getUpdateStatus().observe(this) { status ->
            status?.consumeWith {
                // The when covers all four statuses, so a new status needs its own branch here.
                val messageRes = when (it) {
                    DBOfflineViewModel.UpdateStatus.UP_TO_DATE -> R.string.up_to_date
                    DBOfflineViewModel.UpdateStatus.UPDATING -> R.string.updating
                    DBOfflineViewModel.UpdateStatus.FAILED -> R.string.updates_failed
                    DBOfflineViewModel.UpdateStatus.UPDATED -> R.string.some_updated
                }
                Toast.makeText(activity, messageRes, Toast.LENGTH_LONG).show()
            }
        }

        // A null task list is skipped and the adapter keeps its previous info.
        offlineViewModel.getTasks().observe(this) { downloading ->
            if (downloading != null) offlineAdapter.updateInfos(downloading)
        }

        offlineViewModel.getSyncing().observe(this) { isSyncing ->
            offlineAdapter.setPaused(isSyncing)
        }

        // Collecting in lifecycleScope ends when the fragment is destroyed; only
        // RemoveTrouteAction is handled, and a troute with no lId is skipped.
        lifecycleScope.launch(Dispatchers.Main) {
            actionHost.getActionEvents().onEach { event ->
                when (val action = event.action) {
                    is RemoveTrouteAction -> action.troute.lId?.let { onRemove(it) }
                    else -> {}
                }
            }.collect()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_offline, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.check_updates -> offlineViewModel.checkForUpdates()
            // This only loads the ids; the dialog opens from the getLoadedIds observer.
            R.id.remove_all -> offlineViewModel.loadAllIds()
            else -> return super.onOptionsItemSelected(item)
        }
        // Reached only for the two handled items; any other item returns the base class result
        // instead.
        return true
    }

    override fun onPositiveClick(ndf: NotifyingDialogFragment) {
        when (ndf.tag) {
            "OfflineCancel" -> {
                // Missing arguments or entries that are not TrouteLocalId are skipped.
                ndf.arguments
                    ?.getParcelableArray("toDelete")
                    ?.forEach { id ->
                        if (id is TrouteLocalId) offlineViewModel.requestSync(id)
                    }
            }
            else -> super.onPositiveClick(ndf)
        }
    }

    /**
     * The base class reads its adapter through this property.
     */
    override val adapter: TrouteCursorAdapter get() = offlineAdapter

    override val syncManager: TrouteActionMenu get() = downloadManager

    override fun getViewModel(): DBOfflineViewModel = offlineViewModel

    private fun confirmDelete(ids: List<TrouteLocalId>) {
        // An empty list, such as remove-all on an empty library, shows no dialog.
        if (ids.isEmpty()) return
        val dialog = SimpleAlertDialogFragment.FACTORY.newFromResources(
            R.string.remove_title,
            R.string.remove_body,
            R.string.remove,
            R.string.cancel,
        )
        dialog.withListener(tag)

        val args = dialog.arguments
        // If the dialog has no arguments bundle, the ids are not stored and confirming does
        // nothing.
        args?.putParcelableArray("toDelete", ids.toTypedArray())

        // This tag must match the "OfflineCancel" branch in onPositiveClick.
        dialog.show(parentFragmentManager, "OfflineCancel")
    }

    companion object
}
