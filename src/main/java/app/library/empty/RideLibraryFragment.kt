/*
 * Specialises the troute list for rides. It supplies the trips view model, an empty state and a
 * header row. The header's content and visibility depend on whether Experience is active, on the
 * account's upload permission and on a stored dismissal flag.
 */
package app.library.empty

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import app.resources2.AppUtils
import app.ui.EmptyState
import com.evdetor.mobile.activity.auth.LoggedOutActivity
import com.evdetor.mobile.activity.recording.RouteLoggingActivity
import com.evdetor.mobile.expactivities.SyncActivityActivity
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.view_models.DbTripsViewModel
import nl.snp.mobile.R

class RideLibraryFragment : DBTrouteListFragment() {
  private val tripsViewModel by viewModels<DbTripsViewModel>()

  /**
   * Chosen once, when the fragment instance is built, so a later change of Experience or
   * permission shows only in a new instance. With Experience active and no upload permission, the
   * button opens SyncActivityActivity; otherwise it starts a ride.
   */
  private val emptyStateContent: EmptyState =
    if (Experience.active() && !Account.get().hasPermission(Account.Permission.UploadTrips)) {
      EmptyState(
        R.string.save_your_activities_title, R.drawable.ic_menu_stats_32dp,
        R.string.save_your_activities_body,
        R.string.learn_more,
        onEmptyButtonClicked = { SyncActivityActivity.start(activity) })

    } else {
      EmptyState(
        R.string.library_empty_title_rides, R.drawable.rides_empty,
        R.string.library_empty_text_rides,
        R.string.library_empty_button_rides,
        onEmptyButtonClicked = { RouteLoggingActivity.startRide(activity) })
    }

  override fun getViewModel() = tripsViewModel

  override fun getEmptyState(): EmptyState {
    return emptyStateContent
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Row actions are turned off while Experience is active.
    adapter.setActionsEnabled(!Experience.active())
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val view_id = if (Experience.active())
      R.layout.row_troute_experience
    else
      R.layout.row_troute_logged_out

    val activity = getActivity()
    // Inflating with the header container as root attaches the row to it; the two buttons are then
    // looked up inside that row.
    val root = activity?.layoutInflater?.inflate(view_id, binding?.headerContainer)

    root?.findViewById<View>(R.id.v_log_in_button)?.setOnClickListener { onLogInClicked(it) }
    root?.findViewById<View>(R.id.v_dismiss_button)?.setOnClickListener { onDismissClicked(it) }
  }

  override fun onEmptyChanged(isEmpty: Boolean) {
    val isExperience = Experience.active()
    val currentlyUploading = Account.get().hasPermission(Account.Permission.UploadTrips)
    val hasDismissedMessage = AppUtils.getBooleanPref("com.evdetor.mobile.settings.DISMISSED_SEE_RIDE_DETAILS", false)

    // && binds tighter than ||. The header shows when the list has rows, no account exists, and
    // either Experience is active without upload permission or the message has not been dismissed.
    // For example, with Experience off and the message dismissed, the result is false and the
    // header stays hidden.
    val showHeader = (isExperience && !currentlyUploading || !hasDismissedMessage) && !isEmpty && !Account.get().hasAccount

    binding?.headerContainer?.visibility = if (showHeader) View.VISIBLE else View.GONE
  }

  private fun onLogInClicked(@Suppress("UNUSED_PARAMETER") view: View) {
    if (Experience.active()) {
      SyncActivityActivity.start(activity)
    } else {
      activity?.let { LoggedOutActivity.launchLogout(it) }
    }
  }

  private fun onDismissClicked(@Suppress("UNUSED_PARAMETER") view: View) {
    // Writes the same preference key that onEmptyChanged reads, so the header stays hidden on
    // later cursor changes too.
    activity?.let { AppUtils.writeBooleanPref(it, "com.evdetor.mobile.settings.DISMISSED_SEE_RIDE_DETAILS", true) }
    binding?.headerContainer?.visibility = View.GONE
  }
}
