/*
 * Declares what a planner context may ask of the screen hosting it: the activity, coroutine scope
 * and root view, and the route editor with its map layer and view model. It also covers the
 * context stack and feedback such as errors, toasts and progress. Contexts call pushContext and
 * removeContext to change the stack, and isCurrent or isTopContextBusy to check their place in it.
 */
package com.evdetor.mobile.maps.planner.contexts

import android.location.Location
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import actionhost.ActionHost
import app.maps.prefs.RouteMapViewModel
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.jobs.net.CachedNetRequest
import com.evdetor.mobile.maps.layers.EditorLayer
import com.evdetor.mobile.maps.planner.models.RouteEditor
import kotlinx.coroutines.CoroutineScope

interface PlannerHost {
    val context: AppCompatActivity
    val scope: CoroutineScope
    val rootView: View

    val editor: RouteEditor
    val editorLayer: EditorLayer
    val map: RWMap
    val viewModel: RouteMapViewModel
    val actionHost: ActionHost

    fun adjustMapPadding(horizontal: Int, vertical: Int)

    fun pushContext(context: PlannerContext)
    /**
     * Returns a Boolean that the implementation decides; the contexts here ignore it.
     */
    fun removeContext(context: PlannerContext): Boolean
    fun clearSelection()
    fun hasPendingWork(): Boolean

    fun showLocation(locationName: String, location: LatLng)
    fun requestLocation(callback: (Location?) -> Unit)

    fun showError(error: String, connectionError: Boolean = false)
    fun showToast(message: String)
    /**
     * Resolves the string resource through the host activity before handing it to showToast.
     */
    fun showToastRes(@StringRes res: Int) = showToast(context.getString(res))

    fun dismissAll()
    fun refreshState()

    fun isCurrent(context: PlannerContext): Boolean
    fun isTopContextBusy(): Boolean
    fun updateUndoRedoButtons()
    /**
     * By default a job is only enqueued; implementers can override this to do more with it.
     */
    fun startJob(job: RWAsyncJob) = job.enqueue()
    fun setViewVisibility(viewId: Int, visibility: Int)
    fun openEditPanel()
    fun closeEditPanel()
    fun addNamedLocation(name: String, location: LatLng)

    /**
     * Shades the planner while routing or saving runs.
     */
    fun showProgress()
    fun hideProgress()

    /**
     * Reports a failed job. A null error is passed on as an empty string. The connection flag is
     * set only for a CachedNetRequest whose connectionError is true.
     */
    fun onJobError(job: RWAsyncJob) {
        val error = job.error ?: ""
        val connectionError = job is CachedNetRequest && job.connectionError
        showError(error, connectionError)
    }
}
