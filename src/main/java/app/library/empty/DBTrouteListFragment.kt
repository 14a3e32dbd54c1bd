/*
 * Shows a searchable, filterable list of troutes from a database cursor that the subclass's view
 * model supplies. The view model emits cursors through cursorFlow. onCursorChanged swaps each one
 * into the adapter and switches between the list and the empty state. Search text and the sort
 * dialog both hand a new filter spec back to the view model, which reloads the cursor. Item taps
 * go by local flag, type and status to recording, an upload-retry dialog, the save screen or a
 * detail screen, and the retry and sort dialogs report back through onPositiveClick, matched by
 * the tags they were shown with.
 */
package app.library.empty

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.appcompat.widget.SearchView
import androidx.core.view.ViewCompat
import app.cursor.ScopedCursor
import app.database.TrouteDao
import logging.Logger2
import app.selection.TrouteClickListener
import app.ui.EmptyState
import app.ui.binding.ListRefreshBinding
import com.evdetor.mobile.activity.TripSaveActivity
import com.evdetor.mobile.activity.recording.RouteLoggingActivity
import com.evdetor.mobile.adapter.TrouteCursorAdapter
import com.evdetor.mobile.core.model.TrouteStatus
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import com.evdetor.mobile.dialog_fragment.TrouteFilterSortDialogFragment
import com.evdetor.mobile.fragments.BaseFragment
import com.evdetor.mobile.lib.database.TrouteFilterSpec
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.util.observeChannel
import com.evdetor.mobile.managers.TrouteActionMenu
import com.evdetor.mobile.service.upload.UploadService
import com.evdetor.mobile.view_models.DBTrouteListViewModel
import nl.snp.mobile.R

abstract class DBTrouteListFragment : BaseFragment(), AdapterView.OnItemClickListener, TrouteClickListener, SearchView.OnQueryTextListener {
  /**
   * The predicate given to the adapter is false only for a trip whose status is Current; every
   * other troute passes it.
   */
  protected open val adapter by lazy {
    TrouteCursorAdapter(activity, this) { !it.type.isTrip || it.status != TrouteStatus.Current }
  }
  protected open val syncManager by lazy { TrouteActionMenu(requireContext(), actionHost) }
  /**
   * Stays null until onViewCreated, so every use goes through a safe call.
   */
  protected var binding: ListRefreshBinding? = null
    private set

  /**
   * Both are assigned in onCreateOptionsMenu; onQueryTextSubmit reads them, so it must not run
   * before the menu has been created.
   */
  private lateinit var searchView: SearchView
  private lateinit var searchItem: MenuItem

  protected abstract fun getViewModel(): DBTrouteListViewModel
  protected abstract fun getEmptyState(): EmptyState

  private fun onCursorChanged(scopedCursor: ScopedCursor?) {
    val cursor = scopedCursor?.cursor

    // The adapter returns the cursor it replaced, and that cursor is closed here so the previous
    // query result is released.
    val c = adapter.swapCursor(cursor)
    c?.close()

    // A null cursor counts as empty, the same as a query with zero rows.
    val showEmpty = cursor == null || cursor.count == 0

    view?.findViewById<ViewGroup>(R.id.v_empty)?.let {
      if (showEmpty) {
        // With a search text entered, the generic empty state is shown instead of the list's own
        val emptyState = when (getViewModel().filterSpec.constrictionParameter) {
          null -> getEmptyState()
          "" -> getEmptyState()
          else -> EmptyState.default
        }

        emptyState.bind(it, requireActivity())
      }

      it.visibility = if (showEmpty) View.VISIBLE else View.GONE
    }

    // Subclasses are told on every cursor change, empty or not; the base implementation does
    // nothing.
    onEmptyChanged(showEmpty)
  }

  protected open fun onEmptyChanged(isEmpty: Boolean) {
  }

  override fun onResume() {
    super.onResume()
    getViewModel().bindSyncService()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_db_troute, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    binding = ListRefreshBinding.bind(view)

    binding?.apply {
      progressBar.isIndeterminate = true
      ViewCompat.setNestedScrollingEnabled(listView, true)
      listView.onItemClickListener = this@DBTrouteListFragment
      listView.adapter = adapter
    }

    // Asks for fresh data once the list view has its adapter; onCreate also triggers a reload.
    getViewModel().reloadCursor()
  }

  /**
   * Null hides the bar. A positive percent gives a determinate bar, for example 40 shows 40
   * percent; 0 or less keeps the bar visible but indeterminate.
   */
  protected open fun showProgress(progress: DBTrouteListViewModel.Progress?) {
    binding?.progressBar?.apply {
      when (progress) {
        null -> visibility = View.GONE
        else -> {
          visibility = View.VISIBLE
          setProgress(progress.percent)
          isIndeterminate = progress.percent <= 0
        }
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setHasOptionsMenu(true)

    // Registered with the fragment itself as owner; cursors arrive in onCursorChanged and progress
    // updates in showProgress.
    getViewModel().cursorFlow.observeChannel(this, ::onCursorChanged)
    getViewModel().progress.observe(this) { showProgress(it) }

    getViewModel().reloadCursor()
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    inflater.inflate(R.menu.fragment_troute_list, menu)
    searchItem = menu.findItem(R.id.action_search)
    val searchView = searchItem.actionView as SearchView
    searchView.setOnQueryTextListener(this)
    this.searchView = searchView
  }

  override fun onQueryTextChange(newText: String): Boolean {
    // Each keystroke replaces the name constraint with a LIKE match on the new text and keeps the
    // rest of the current spec; clearing the field sets the parameter to an empty string.
    getViewModel().setFilterSpec(
        getViewModel().filterSpec.copy(
            constriction = TrouteFilterSpec.Constriction.Name,
            constrictionType = TrouteFilterSpec.ConstrictionType.Like,
            constrictionParameter = newText
        )
    )

    return true
  }

  override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
    // Rows whose tag is not a TrouteViewHolder are ignored.
    val holder = view.tag as? TrouteCursorAdapter.TrouteViewHolder ?: return

    // Branch order matters. A local Current trip opens recording before any status check below. A
    // Complete troute goes to the save screen only when Experience is not active; otherwise it
    // falls through to its view intent.
    if (holder.type.isLocal && holder.type.isTrip && holder.status == TrouteStatus.Current) {
      RouteLoggingActivity.startRideWithoutAutoStart(activity)

    } else if (holder.type.isLocal && holder.status == TrouteStatus.UploadError) {
      val dialog = SimpleAlertDialogFragment.FACTORY.newFromResources(R.string.upload_error, R.string.upload_error_long, android.R.string.yes, android.R.string.no)
      dialog.withListener(tag)
      // The local id travels with the dialog and comes back in onPositiveClick under the same tag.
      dialog.setParcelArg(holder.localId)
      dialog.show(parentFragmentManager, "DownloadError")

    } else if (holder.status == TrouteStatus.Complete && !Experience.active()) {
      activity?.let { TripSaveActivity.start(it, holder.localId) }

    } else {
      // A holder without a local id, or an id the DAO no longer finds, does nothing.
      holder.localId?.let { localId ->
        TrouteDao.findById(localId)?.let {
          activity?.startActivity(it.viewIntent)
        }
      }
    }
  }

  override fun onTrouteClick(t: Troute, v: View) {
    syncManager.showMenu(v, t, false)
  }

  override fun onQueryTextSubmit(query: String): Boolean {
    // An empty query collapses the search field; otherwise only the focus is dropped
    if (query.isEmpty()) {
      searchItem.collapseActionView()
    } else {
      searchView.clearFocus()
    }

    return true
  }

  override fun onPositiveClick(ndf: NotifyingDialogFragment) {
    super.onPositiveClick(ndf)

    // These tags must match the ones passed to show in onItemClick and onOptionsItemSelected.
    when (ndf.tag) {
      "DownloadError" -> {
        (ndf.parcelArg as? TrouteLocalId)?.let {
          Logger2.d("onPositiveClick: resetting troute with lId ${it.value} to AwaitingUpload")
          TrouteDao.setStatus(it, TrouteStatus.AwaitingUpload)
        }

        // The upload service starts even when the dialog carries no id.
        UploadService.startService(requireActivity())
      }

      "TrouteSortDialog" -> {
        // The cast holds because only the sort dialog is shown with this tag.
        val dialog = ndf as TrouteFilterSortDialogFragment
        getViewModel().setFilterSpec(dialog.filterSpec)
      }
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.action_sort -> {
        TrouteFilterSortDialogFragment.newInstance(getViewModel().filterSpec, tag).show(parentFragmentManager, "TrouteSortDialog")
        true
      }

      else -> super.onOptionsItemSelected(item)
    }
  }

  /**
   * The swipe indicator is cleared at once, whether or not sync binding ran; subclasses can skip
   * the bind by overriding isSyncEnabled.
   */
  override fun onRefresh() {
    if (isSyncEnabled) {
      getViewModel().bindSyncService()
    }

    stopRefreshing()
  }

  private fun stopRefreshing() {
    binding?.swipeRefresh?.isRefreshing = false
  }

  protected open val isSyncEnabled: Boolean
    get() = true

  companion object
}
