/*
 * Opens the trip save screen for a route or trip the user may edit. It first upserts the troute to
 * get its local id and stores any non-blank description as the original description metadata. The
 * screen's result code then picks the HandleResult returned.
 */
package app.troute.actions

import actionhost.ActionHost
import android.app.Activity
import app.database.TrouteDao
import com.evdetor.mobile.activity.TripSaveActivity
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteMetadata
import com.evdetor.mobile.lib.util.isEditableBy
import logging.Logger2
import nl.snp.mobile.R

class EditDetailsTrouteAction(host: ActionHost, troute: Troute) : TrouteAction(host, troute) {
    override val titleRes = R.string.edit_details
    override val resultCode = R.drawable.ic_trsp_menu_edit

    private suspend fun perform(): HandleResult {
        // Ensure troute is added to DB
        val trouteId = TrouteDao.upsert(troute)
        // Without an id the save screen cannot be opened, so this returns the same result as a
        // non-OK screen result.
        if (trouteId == null) {
            Logger2.error("perform: No troute lId after upsert for $troute")
            return HandleResult.StartJobs(this)
        }

        // Set original description if there's one
        troute.description?.takeIf { it.isNotBlank() }?.let { originalDescription ->
            TrouteMetadata(trouteId).originalDescription.value = originalDescription
        }

        val intent = TripSaveActivity.createIntent(trouteId)
        val result = startActivityForResult(intent)
        // Only RESULT_OK counts as saved; a cancel or any other code yields StartJobs.
        return when (result.first) {
            Activity.RESULT_OK -> HandleResult.ActiveJobs(this)
            else -> HandleResult.StartJobs(this)
        }
    }

    private val lazyPerform by lazy {
        if (isRouteOrTrip && troute.isEditableBy())
            ::perform else null
    }
    override val handler get() = lazyPerform

}
