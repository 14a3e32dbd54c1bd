package app.goals.fragments

import app.track.ExtraKeys
import com.evdetor.mobile.fragments.troutes.TrouteListFragment
import com.evdetor.mobile.lib.database.TrouteFilterSpec
import com.evdetor.mobile.lib.model.goals.GoalParticipantRemoteId
import goal.requests.GoalParticipantTripsRequest

/**
 * The trips one goal participant counted towards the goal. The participant id comes in the
 * arguments (GoalParticipantRidesActivity hands on its extras).
 */
class GoalParticipantRidesFragment : TrouteListFragment() {
    private val participantId by lazy {
        requireArguments().getParcelable<GoalParticipantRemoteId>(ExtraKeys.REMOTE_ID)!!
    }

    override fun getListType(): String = "goalparticipanttrips"

    override fun fetchPage(query: String?, filterSpec: TrouteFilterSpec) {
        sendRequest(GoalParticipantTripsRequest(query, filterSpec, participantId))
    }
}
