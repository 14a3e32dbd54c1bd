/*
 * Supplies navigation options and grade-time estimators to the nav engine, reading the options
 * from shared preferences. Offline it uses fixed defaults and registers no listener. Online it
 * reads the preferences in init, registers itself as a change listener and rebuilds all options on
 * any change. shutdown unregisters that listener.
 */
package com.evdetor.mobile.lib.nav

import android.content.SharedPreferences
import app.main.RWAppHelper
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.tracks.Cue
import com.evdetor.mobile.lib.model.tracks.GradeSegment
import com.evdetor.mobile.lib.nav.NavEngine.NavOptions
import nl.snp.mobile.R.bool as BoolIds
import app.resources2.AppUtils
import nl.snp.mobile.R.string as StringIds

class PrefsNavSessionProvider(private val offline: Boolean) : NavEngine.NavDelegate, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Replaced as a whole on each preference change; getOptions returns the current object.
     */
    private var settings: NavOptions

    init {
        if (offline) {
            settings = defaultSettings()
        } else {
            val prefs = AppUtils.getSharedPrefs(RWAppHelper.instance)
            prefs.registerOnSharedPreferenceChangeListener(this)
            settings = readSettings(prefs)
        }
    }

    private fun readSettings(prefs: SharedPreferences): NavOptions {
        val context = RWAppHelper.instance
        val advance = prefs.getBoolean(
            context.getString(StringIds.pref_nav_advance_key),
            context.resources.getBoolean(BoolIds.pref_nav_advance_default),
        )
        val nearing = prefs.getBoolean(
            context.getString(StringIds.pref_nav_nearing_key),
            context.resources.getBoolean(BoolIds.pref_nav_nearing_default),
        )
        val follow = prefs.getBoolean(
            context.getString(StringIds.pref_nav_follow_key),
            context.resources.getBoolean(BoolIds.pref_nav_follow_default),
        )
        val warningTime = prefs.getString(
            context.getString(StringIds.pref_nav_warning_time_key),
            context.getString(StringIds.pref_nav_warning_time_default),
        )!!.toDouble()
        return NavOptions(advance, nearing, follow, warningTime)
    }

    /**
     * Returns no estimator when offline or when the account has no user summary.
     */
    override fun createGradeTracker(gradeSegments: List<GradeSegment>, localTripId: String, cues: List<Cue>): GradeTimeEstimator? {
        if (offline || Account.get().userSummary == null) {
            return null
        } else {
            return GradeTimeEstimator(gradeSegments, localTripId, cues, UserSummaryStore())
        }
    }

    override fun shutdown() {
        AppUtils.getSharedPrefs(RWAppHelper.instance).unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Defaults turn on advance, nearing and follow, with a warning time of 15.0.
     */
    private fun defaultSettings(): NavOptions = NavOptions(true, true, true, 15.0)

    override fun getOptions(): NavOptions = settings

    /**
     * The changed key is ignored; any change rereads all four options.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        settings = readSettings(sharedPreferences)
    }
}
