/*
 * Shows one goal and its participants, both loaded by a GoalViewModel and exposed as StateFlows of
 * Outcome that the view observes. The view model is loaded in onCreate, again on pull-to-refresh,
 * and again after a JoinOrAcceptGoalAction reports active jobs. The view binds the goal's texts
 * and progress state, and fills the participant list. Tapping a participant opens their counted
 * rides, with the goal's privacy code passed along.
 */
package app.goals.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import actionhost.ActionHost
import app.actions.misc.JoinOrAcceptGoalAction
import app.track.ExtraKeys
import app.ui.Outcome
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.activity.goals.GoalParticipantRidesActivity
import com.evdetor.mobile.adapter.GoalParticipantAdapter
import com.evdetor.mobile.fragments.BaseFragment
import com.evdetor.mobile.lib.model.goals.Goal
import com.evdetor.mobile.lib.model.goals.GoalParticipant
import com.evdetor.mobile.lib.model.goals.GoalRemoteId
import com.evdetor.mobile.lib.util.observe
import goal.requests.GoalParticipantsRequest
import goal.requests.GoalRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import nav.cues.handleRequest
import nl.snp.mobile.R

/**
 * One goal from /goals/<id>.json (the privacy code goes with it for private goals): name, dates,
 * summary and description, a button to join it, and its participants (/goals/<id>/participants.json). A
 * successful join reloads the goal.
 */
class ViewGoalFragment : BaseFragment() {

    /**
     * Both flows start as null, meaning nothing has been asked for yet; the goal observer ignores
     * that state through its else branch.
     */
    class GoalViewModel : ViewModel() {
        val goal = MutableStateFlow<Outcome<Goal>?>(null)
        val participants = MutableStateFlow<Outcome<List<GoalParticipant>>?>(null)

        /**
         * Each call launches a new coroutine and does not cancel earlier ones, so overlapping
         * loads can each write the flows. Within one load, the participants are fetched only after
         * the goal request has finished.
         */
        fun load(id: GoalRemoteId, privacyCode: String?, host: ActionHost) {
            viewModelScope.launch(Dispatchers.IO) {
                // The lambda picks the value out of the request's result: the goal here, and the
                // participant list on the next line.
                GoalRequest(id, privacyCode).handleRequest(goal, host) { result?.goal }
                GoalParticipantsRequest(id).handleRequest(participants, host) { result?.results }
            }
        }
    }

    private val viewModel: GoalViewModel by viewModels()

    /**
     * The remote id argument is required, and the !! throws if it is missing. The privacy code is
     * optional and stays null for goals that have none.
     */
    private val goalId by lazy { requireArguments().getParcelable<GoalRemoteId>(ExtraKeys.REMOTE_ID)!! }
    private val privacyCode by lazy { arguments?.getString(ExtraKeys.PRIVACY_CODE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.load(goalId, privacyCode, actionHost)
        // Observed with the fragment as owner, so results that arrive while no view exists still
        // trigger the reload. Only an ActiveJobs result of a join counts, and it reloads both the
        // goal and the participants.
        actionHost.getActionEvents().observe(this) { result ->
            if (result.action is JoinOrAcceptGoalAction && result is Action.HandleResult.ActiveJobs) {
                viewModel.load(goalId, privacyCode, actionHost)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_view_goal, container, false)
        val name = view.findViewById<TextView>(R.id.v_goal_name)
        val dates = view.findViewById<TextView>(R.id.v_goal_dates)
        val summary = view.findViewById<TextView>(R.id.v_goal_summary)
        val description = view.findViewById<TextView>(R.id.v_goal_description)
        val join = view.findViewById<Button>(R.id.v_goal_join)
        join.setText(R.string.join)
        // Every tap starts a fresh join action for this goal; its outcome arrives through the
        // observer in onCreate.
        join.setOnClickListener { JoinOrAcceptGoalAction(actionHost, goalId).start() }
        // A participant's row opens the rides that count for the goal; their owner may remove one there.
        val list = view.findViewById<ListView>(R.id.v_goal_participants)
        list.setOnItemClickListener { _, _, position, _ ->
            val participant = list.adapter.getItem(position) as GoalParticipant
            // A participant without an id opens nothing. The user id extra may be null, and the
            // ride screen reads it from its arguments.
            participant.id?.let { startActivity(GoalParticipantRidesActivity.createIntent(it, privacyCode).putExtra(ExtraKeys.EXTRA_USER_ID, participant.user?.id)) }
        }
        viewModel.participants.observe(viewLifecycleOwner) {
            // Only a Success replaces the adapter, so a failed or empty participants load leaves
            // the previous list in place.
            if (it is Outcome.Success) list.adapter = GoalParticipantAdapter(it.value, GoalParticipantAdapter.Mode.Normal)
        }

        viewModel.goal.observe(viewLifecycleOwner) {
            when (it) {
                is Outcome.Success -> {
                    // The same "loadingGoal" key is used by showProgress and hideProgress, which
                    // is how the success and failure branches close the indicator that Empty
                    // opened.
                    hideProgress("loadingGoal")
                    val goal = it.value
                    name.text = goal.name
                    dates.text = goal.displayDate
                    summary.text = goal.summary
                    description.text = goal.description
                    activity?.title = goal.name
                }
                is Outcome.Failure -> {
                    hideProgress("loadingGoal")
                    // On failure the error text goes into the name field; the other fields keep
                    // whatever they showed before.
                    name.text = it.error
                }
                is Outcome.Empty -> showProgress("loadingGoal")
                else -> {}
            }
        }
        return view
    }

    override fun onRefresh() {
        viewModel.load(goalId, privacyCode, actionHost)
    }
}
