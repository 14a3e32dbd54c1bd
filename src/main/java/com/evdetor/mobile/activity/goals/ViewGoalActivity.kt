/*
 * Builds the launch intent for a screen showing a goal through ViewGoalFragment, carrying the
 * goal's remote id and an optional privacy code. When the activity is opened from a view URI,
 * initViews reads both values from it.
 */
package com.evdetor.mobile.activity.goals

import android.content.Intent
import app.goals.fragments.ViewGoalFragment
import app.resources2.AppUtils
import app.track.ExtraKeys
import com.evdetor.mobile.activity.FragmentHostActivity
import com.evdetor.mobile.lib.model.goals.GoalRemoteId

class ViewGoalActivity : FragmentHostActivity() {
    companion object {
        private fun putGoalExtras(intent: Intent, goalId: GoalRemoteId, privacyCode: String?): Intent {
            intent.putExtra(ExtraKeys.REMOTE_ID, goalId)
            intent.putExtra(ExtraKeys.PRIVACY_CODE, privacyCode)
            return intent
        }

        fun createIntent(goalId: GoalRemoteId, privacyCode: String? = null): Intent {
            val intent = AppUtils.newActivityIntent(ViewGoalActivity::class.java)
            return putGoalExtras(intent, goalId, privacyCode)
        }
    }

    override fun shouldPassExtras(): Boolean {
        return true
    }

    override fun initViews() {
        // The id comes from path segment 1 and the code from the privacy_code query parameter, so
        // /g/7?privacy_code=abc gives id 7 and code abc. Without the parameter, the code extra is
        // written as null.
        getViewUri()?.let { uri ->
            uri.pathSegments.getOrNull(1)
                ?.let { GoalRemoteId.make(it) }
                ?.let { goalId ->
                    val privacyCode = uri.getQueryParameter("privacy_code")
                    putGoalExtras(intent, goalId, privacyCode)
                }
        }
    }

    /**
     * This instance is created along with the activity, so each createFragment call returns the
     * same instance.
     */
    private val fragment = ViewGoalFragment()

    override fun createFragment(): ViewGoalFragment {
        return fragment
    }

}
