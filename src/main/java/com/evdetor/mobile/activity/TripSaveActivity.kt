/*
 * A fragment host screen whose only fragment is TripSaveFragment, with the intent extras passed on
 * because shouldPassExtras returns true.
 */
package com.evdetor.mobile.activity

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import app.resources2.AppUtils
import com.evdetor.mobile.fragments.TripSaveFragment
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId

class TripSaveActivity : FragmentHostActivity() {
    companion object TripSaveLauncher {
        fun createIntent(localId: TrouteLocalId): Intent = AppUtils.newActivityIntent(TripSaveActivity::class.java)
                .putExtra("TripSaveFragment.trouteLocalId", localId)

        /**
         * Launches for a result with request code 10, so the caller's onActivityResult receives
         * that code.
         */
        @JvmStatic
        fun start(activity: Activity, rideId: TrouteLocalId) =
                activity.startActivityForResult(createIntent(rideId), 10)
    }

    override fun shouldPassExtras(): Boolean = true

    override fun createFragment(): Fragment = TripSaveFragment()
}
