/*
 * Uploads the pending edits of one locally stored troute as an Uploader step. doUpload loads the
 * troute's upload info from the database and passes it to updateTroute. updateTroute sends a
 * TrouteUpdate with the new name, description, gear id and visibility. On success the server's
 * copy is stored locally, a not-found response deletes the local row, and any other error gives a
 * recoverable failure.
 */
package app.upload

import app.database.TrouteDao
import app.resources2.AppUtils
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteUpdate
import com.evdetor.mobile.lib.jobs.uploaders.Uploader
import com.evdetor.mobile.lib.jobs.uploaders.Uploader.Result.Failure
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.model.troutes.TrouteUploadInfo
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import kotlinx.coroutines.CoroutineScope
import nl.snp.mobile.R

class TrouteUploader(private val localId: TrouteLocalId, scope: CoroutineScope) : Uploader(scope) {
    /**
     * When the DAO has no route type for this id, the troute counts as a trip, so the ride strings
     * are used.
     */
    private val isTrip: Boolean = TrouteDao.getRouteType(localId)?.isTrip ?: true
    override val singularName = AppUtils.getString(when (isTrip) {
        true -> R.string.ride_l
        false -> R.string.route
    })

    override val pluralName = AppUtils.getString(when (isTrip) {
        true -> R.string.rides_l
        false -> R.string.routes_l
    })

    override val uploadKey = "troute-$localId"


    private fun updateTroute(info: TrouteUploadInfo) {
        var troute = info.troute

        logging.Logger2.warn("handle: updating $troute (lid: ${localId.value})")

        val update = TrouteUpdate(
                info.troute,
                info.name.new,
                info.description.new,
                info.gearId.new,
                info.visibility.new)

        update.doWork()
        // Progress reaches 1.0 once the request returns, whether or not it succeeded (posted: this runs on the upload thread).
        progress.postValue(1.0)
        if (update.hasNoError()) {
            troute.setFlag(Troute.Flag.NeedsRemoteUpdate, false)

            // The server's copy is preferred, but it takes the local flags, so the
            // NeedsRemoteUpdate flag cleared just above stays cleared.
            troute = update.response?.troute?.troute?.let { corrected ->
                corrected.flags = troute.flags
                corrected
            } ?: run {
                logging.Logger2.warn("updateTroute: request did not include response, using original troute")
                troute
            }

            TrouteDao.upsert(troute)
            // Updated-field markers are cleared only on this success path, so a failed request
            // leaves them for a later attempt.
            info.meta.clearUpdatedFields()

            setResult(Success(troute))
        } else {
            logging.Logger2.warn("updateTroute: request failed: (${update.responseCode}) ${update.getError()}")

            // On 404 the local troute is deleted and the failure is Unrecoverable; any other error
            // code gives a Recoverable failure.
            if (update.responseCode == HTTP_NOT_FOUND) {
                logging.Logger2.warn("updateTroute: removing local troute not found on server: (${update.responseCode}) ${update.getError()}")
                TrouteDao.delete(localId)

                setResult(Failure(Failure.Type.Unrecoverable))
            } else {
                setResult(Failure(Failure.Type.Recoverable))
            }
        }
    }

    override fun doUpload() {
        // Once a result is set, a repeat call returns without sending a second request.
        if (resultData.value != null) {
            logging.Logger2.warn("handle: already have a result, bailing")
            return
        }

        // Missing upload info for this id is an Unrecoverable failure.
        TrouteUploadInfo.loadFromDB(localId)?.let { info ->
            updateTroute(info)
        } ?: run {
            logging.Logger2.warn("handle: No local troute with id ${localId.value}")
            setResult(Failure(Failure.Type.Unrecoverable))
        }
    }

    override fun toString(): String {
        return super.toString() + " localId: ${localId.value}"
    }

    class Success(private val troute: Troute) : Uploader.Result.Success()
}
