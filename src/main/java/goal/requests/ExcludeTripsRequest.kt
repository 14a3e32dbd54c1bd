/*
 * Posts a request that excludes one trip from a goal participant, reusing the trip query machinery
 * with the result type fixed to Trip. The form body carries only trip_id.
 */
package goal.requests

import app.routes.remote.TrouteQuery
import com.evdetor.mobile.lib.database.TrouteFilterSpec
import com.evdetor.mobile.lib.jobs.net.RequestMethod
import com.evdetor.mobile.lib.model.goals.GoalParticipantRemoteId
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import okhttp3.FormBody

class ExcludeTripsRequest(
        private val goalParticipantId: GoalParticipantRemoteId,
        private val tripId: TrouteRemoteId,
        spec: TrouteFilterSpec?
) : TrouteQuery(null, spec) {

    /**
     * Lazy so the form is built on the first getEndpoint call, and every later call reuses the
     * same FormBody instead of building a new one.
     */
    private val filterParams = lazy {
        val builder = FormBody.Builder()
        builder.add("trip_id", tripId.value)
        builder.build()
    }

    private fun buildFilter(): FormBody {
        return filterParams.value
    }

    override fun getPath(): String {
        return String.format(null, "/goal_participants/%1\$s/exclude.json", goalParticipantId)
    }

    override fun getType(): Troute.Type {
        return Troute.Type.Trip
    }

    override fun getEndpoint(): RequestMethod.PostMethod {
        return RequestMethod.PostMethod(buildFilter())
    }
}
