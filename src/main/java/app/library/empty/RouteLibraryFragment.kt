/*
 * Specialises the troute list for routes, supplying the routes view model and a fixed empty state
 * whose button opens route creation.
 */
package app.library.empty

import android.net.Uri
import androidx.fragment.app.viewModels
import app.resources2.AppUtils
import app.ui.EmptyState
import com.evdetor.mobile.view_models.DbRoutesViewModel
import nl.snp.mobile.R

class RouteLibraryFragment : DBTrouteListFragment() {
  private val routesViewModel by viewModels<DbRoutesViewModel>()

  private val emptyStateContent = EmptyState(
    R.string.library_empty_title_routes, R.drawable.plan_empty,
    R.string.library_empty_text_routes,
    R.string.library_empty_button_routes, false,
    onEmptyButtonClicked = { onCreateRouteClicked() }
  )

  override fun getViewModel() = routesViewModel

  override fun getEmptyState(): EmptyState {
    return emptyStateContent
  }

  private fun onCreateRouteClicked() {
    // Opens a view intent for a fixed in-app URI instead of starting an activity class directly.
    startActivity(AppUtils.newUriViewIntent(Uri.parse("rwgps://app/routes/new")))
  }
}
