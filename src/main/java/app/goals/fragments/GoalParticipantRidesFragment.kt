package app.goals.fragments

import android.os.Bundle
import app.track.ExtraKeys
import app.troute.actions.ExcludeFromGoalTrouteAction
import com.evdetor.mobile.fragments.troutes.TrouteListFragment
import com.evdetor.mobile.lib.database.TrouteFilterSpec
import com.evdetor.mobile.lib.model.goals.GoalParticipantRemoteId
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.managers.TrouteActionMenu
import goal.requests.GoalParticipantTripsRequest

/**
 * The trips one goal participant counted towards the goal. The participant id comes in the
 * arguments (GoalParticipantRidesActivity hands on its extras), with the participant's user id when the goal page
 * opened it.
 */
class GoalParticipantRidesFragment : TrouteListFragment() {
    private val participantId by lazy {
        requireArguments().getParcelable<GoalParticipantRemoteId>(ExtraKeys.REMOTE_ID)!!
    }

    /** The participant who owns the entry may remove a ride from the goal (ExcludeFromGoalTrouteAction). */
    private val goalMenu by lazy {
        TrouteActionMenu(requireContext(), actionHost, callback = ExcludeFromGoalTrouteAction.GoalTrouteInfo(
            participantId, arguments?.getString(ExtraKeys.EXTRA_USER_ID), filterSpec))
    }

    override fun getMenuManager(): TrouteActionMenu = goalMenu

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Removing a ride answers with the participant's rides that still count.
        actionHost.getActionEvents().observe(this) {
            if (it is ExcludeFromGoalTrouteAction.TrouteListResult) {
                clearItems()
                onRoutesLoaded(it.troutes, it.resultsCount)
            }
        }
    }

    override fun getListType(): String = "goalparticipanttrips"

    override fun fetchPage(query: String?, filterSpec: TrouteFilterSpec) {
        sendRequest(GoalParticipantTripsRequest(query, filterSpec, participantId))
    }
}
