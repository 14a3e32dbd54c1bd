/*
 * Builds the launch intent for a screen hosting GoalParticipantRidesFragment, carrying a goal
 * participant's remote id and an optional privacy code. When the activity is opened from a view
 * URI, initViews writes the same extras onto the activity's own intent.
 */
package com.evdetor.mobile.activity.goals

import android.content.Intent
import androidx.fragment.app.Fragment
import app.goals.fragments.GoalParticipantRidesFragment
import app.resources2.AppUtils
import app.track.ExtraKeys
import com.evdetor.mobile.activity.FragmentHostActivity
import com.evdetor.mobile.lib.model.goals.GoalParticipantRemoteId

class GoalParticipantRidesActivity : FragmentHostActivity() {
    companion object {
        private fun putRideExtras(intent: Intent, participantId: GoalParticipantRemoteId, privacyCode: String?): Intent {
            intent.putExtra(ExtraKeys.REMOTE_ID, participantId)
            intent.putExtra(ExtraKeys.PRIVACY_CODE, privacyCode)

            return intent
        }

        fun createIntent(participantId: GoalParticipantRemoteId, privacyCode: String?): Intent {
            val intent = AppUtils.newActivityIntent(GoalParticipantRidesActivity::class.java)
            return putRideExtras(intent, participantId, privacyCode)
        }
    }

    override fun shouldPassExtras(): Boolean {
        return true
    }

    override fun initViews() {
        // The participant id is path segment 1, so a path /p/42 gives segments [p, 42] and id 42.
        // If that segment is missing, nothing is written; when an id is found, the privacy code
        // extra is set to null.
        getViewUri()?.pathSegments?.getOrNull(1)
            ?.let { GoalParticipantRemoteId.make(it) }
            ?.let { participantId ->
                putRideExtras(intent, participantId, null)
            }
    }

    override fun createFragment(): Fragment {
        return GoalParticipantRidesFragment()
    }
}
