/*
 * Starts playback of a troute, but only for trips viewed by an admin account. It makes sure the
 * troute is stored and cached before handing off to the route logging screen. The handler is
 * chosen once, lazily. performPlayback then upserts the troute and loads it when it is not cached.
 * On a failed load it shows an unavailable dialog; otherwise it records the playback id and
 * launches the activity.
 */
package app.troute.actions

import actionhost.ActionHost
import app.resources2.AppUtils
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.activity.recording.RouteLoggingActivity
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteLoad
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.troutes.Troute
import app.database.TrouteDao
import app.cache.troute.TrouteCacheFiles
import kotlin.reflect.KSuspendFunction0
import nl.snp.mobile.R

class PlaybackTrouteAction(host: ActionHost, troute: Troute): TrouteAction(host, troute) {
    override val titleRes: Int
        get() = R.string.start_playback

    /**
     * Worked out on first access and kept for the object's lifetime, so later changes to the admin
     * flag or the troute do not change the handler.
     */
    private val actionLazy: KSuspendFunction0<Action.HandleResult>? by lazy {
        when (troute.isTrip && Account.get().admin) {
            false -> null
            true -> ::performPlayback
        }
    }

    override val handler get() = actionLazy

    private suspend fun performPlayback(): Action.HandleResult {
        TrouteDao.upsert(troute)
        // Load the troute first when it isn't available locally
        if (!TrouteCacheFiles.isCached(troute)) {
            clearState()
            val updateJob = TrouteLoad(troute)
            OfflineRetryableJobAction.create(updateJob, host)
            // A failed load ends the flow here with a result built from the job, so the playback
            // id is not written and no activity starts.
            if (!updateJob.hasNoError()) {
                val dialogFragment =
                    SimpleAlertDialogFragment.newInstance(SimpleAlertDialogFragment.DialogInfo(
                        titleId = R.string.unavailable,
                        messageId = R.string.unavailable_long,
                        positiveButtonId = android.R.string.ok))
                showDialog(dialogFragment, UNAVAILABLE_TAG)
                return Action.HandleResult.fromRequest(this, updateJob)
            }
        }
        AppUtils.writeStringPref(RWApp.getApp(), "com.evdetor.mobile.settings.PLAYBACK_ID", troute.lId.toString())
        val intent = RouteLoggingActivity.createDefaultIntent()
        startActivityForResult(intent)

        return Action.HandleResult.ActiveJobs(this)
    }

    companion object {
        /**
         * Built from the class name, which keeps this dialog's fragment tag separate from tags
         * made by other classes.
         */
        private val UNAVAILABLE_TAG: String = PlaybackTrouteAction::class.java.name + ".Unavailable"
    }
}
