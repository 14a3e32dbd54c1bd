/*
 * Announces ride statistics at fixed time or distance intervals, both as speech and as a
 * notification. Preferences choose the trigger, the enabled flag, the tone and which statistics to
 * report, and every preference change rebuilds this setup. A new interval calculator is registered
 * only when the trigger or the flag changes. Results arrive through the handler keyed by the class
 * name, are turned into a report of main and our values, then spoken, posted unless paused, and
 * kept for reposting on resume. Navigation data is stored as it arrives and handed to each
 * statistic's formatter.
 */
package com.evdetor.mobile.output

import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.DateUtils

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder

import com.google.gson.reflect.TypeToken

import com.evdetor.mobile.RWApp
import com.evdetor.mobile.activity.BaseHomeActivity
import com.evdetor.mobile.activity.recording.RouteLoggingActivity
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.core.metrics.IntervalCalculator
import com.evdetor.mobile.core.metrics.formatter.DataFormatter
import com.evdetor.mobile.core.metrics.formatter.DataSource
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.lib.jobs.NavJob
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.output.SpeechEventJob
import com.evdetor.mobile.lib.output.SpeechTone

import tasks.OneOfDataJob

import app.metrics.data.FormattedData

import app.metrics.interval.DistanceIntervalSeed
import app.metrics.interval.IntervalSeed
import app.metrics.interval.TimeIntervalSeed

import app.jobs2.IntervalCalculatorRegisterJob
import app.jobs2.NoopJob

import app.resources2.AppUtils
import listeners.StateListener
import app.lifecycle.Shutdownable

import java.util.LinkedList

import nl.snp.mobile.R

/**
 * With sourcesEnabled false, neither handler registers and no interval calculator is ever
 * registered, so trigger stays null.
 */
class FixedIntervalAnnouncer @JvmOverloads constructor(private val context: Context, private val sourcesEnabled: Boolean = true) : OnSharedPreferenceChangeListener, Shutdownable, StateListener {
    /**
     * Last registered seed, compared on each reload so an unchanged trigger is not registered
     * again.
     */
    private var trigger: IntervalSeed? = null
    private var announceEnabled: Boolean = false
    private var toneEnabled: Boolean = false
    /**
     * Latest navigation data passed to formatters; a NoopJob resets it to null so nav-based stats
     * stop using stale values.
     */
    private var job: NavJob? = null
    private var paused: Boolean = false
    private val stats: MutableList<IntervalStat> = LinkedList()
    private val notifications: NotificationManagerCompat
    /**
     * Kept so onPausedChanged can repost it on resume.
     */
    private var lastReport: IntervalReport? = null

    private val dataSync = object : AsyncRequestHandler() {
        fun onRequestOk(e: OneOfDataJob) {
            onStatsUpdate(e)
        }
    }

    private val navDataSync = object : AsyncRequestHandler() {
        fun onRequestOk(j: NavJob) {
            onNavUpdate(j)
        }

        fun onRequestOk(e: NoopJob) {
            job = null
        }
    }

    init {
        notifications = NotificationManagerCompat.from(context)

        // loadPreferences runs before the listener is registered, so the first load happens
        // exactly once, here.
        val sp = context.getSharedPreferences("com.evdetor.mobile", Context.MODE_PRIVATE)
        loadPreferences(sp)

        sp.registerOnSharedPreferenceChangeListener(this)

        if (sourcesEnabled) {
            dataSync.register(MESSAGE_KEY)
            navDataSync.register("com.evdetor.mobile.lib.metrics.NAV_AND_STATS")
        }
    }

    private fun buildReport(data: OneOfDataJob): IntervalReport {
        val report = IntervalReport()
        stats.forEach { it.accumulate(data.main, data.our, job, report) }
        return report
    }

    private fun loadPreferences(sp: SharedPreferences) {
        // Starts false on the first load, so enabling announcements in preferences counts as a
        // change.
        val wasEnabled = announceEnabled
        announceEnabled = sp.getBoolean(context.getString(R.string.pref_interval_announce_key), context.resources.getBoolean(R.bool.pref_interval_announce_default))
        toneEnabled = sp.getBoolean(context.getString(R.string.pref_interval_announce_tone_key), context.resources.getBoolean(R.bool.pref_interval_announce_tone_default))

        val newTrigger: IntervalSeed
        // The type is stored as a numeric string; 0 selects distance and any other value selects
        // time, and a non-numeric value throws.
        val type = sp.getString(context.getString(R.string.pref_interval_announce_type_key), context.getString(R.string.pref_interval_announce_type_default))!!.toInt()
        val interval: Double
        if (type != 0) {
            // Minutes to milliseconds: a stored "5" gives 300000 ms.
            interval = sp.getString(context.getString(R.string.pref_interval_announce_time_key), context.getString(R.string.pref_interval_announce_time_default))!!.toDouble() * DateUtils.MINUTE_IN_MILLIS
            newTrigger = TimeIntervalSeed(MESSAGE_KEY, interval.toLong())
        } else {
            // The stored distance is scaled by BIG_TO_METERS and divided by 4, so "2" gives half
            // of BIG_TO_METERS.
            interval = sp.getString(context.getString(R.string.pref_interval_announce_distance_key), context.getString(R.string.pref_interval_announce_distance_default))!!.toDouble() * RWConvertBase.BIG_TO_METERS / 4
            newTrigger = DistanceIntervalSeed(MESSAGE_KEY, interval)
        }

        if (sourcesEnabled && (wasEnabled !== announceEnabled || newTrigger != trigger)) {
            trigger = newTrigger
            val ic = IntervalCalculator(trigger!!)
            // When announcements are off, the calculator is still registered but flagged to
            // unsubscribe.
            ic.isUnsubscribe = !announceEnabled
            IntervalCalculatorRegisterJob.register(ic)
        }

        // The stat list is rebuilt from scratch on every load, so removed metrics disappear too.
        stats.clear()

        // The metrics preference is a JSON array of ints such as [1,105,203], decoded by
        // IntervalStat.Factory.
        val statInts = RWGson.gson.fromJson<ArrayList<Int>>(
            sp.getString(context.getString(R.string.pref_interval_announce_metrics_key), context.getString(R.string.pref_interval_announce_metrics_default)),
            object : TypeToken<ArrayList<Int>>() {

            }.getType()
        )

        // Codes whose formatter index is out of range come back null and are dropped.
        stats.addAll(statInts.mapNotNull { IntervalStat.Factory.create(it) })
    }

    private fun cancelNotificationIfPaused() {
        if (paused) cancelNotification()
    }

    private fun postNotification(report: IntervalReport) {
        // A report with no items yields null text and posts nothing, so any earlier notification
        // remains.
        if (paused) return

        report.toNotificationText()?.let { text ->
            val resources = RWApp.getApp().resources
            val b = NotificationCompat.Builder(RWApp.getApp(), RWNotification.Channels.Ride.id)
                    .setContentTitle(resources.getString(R.string.interval_title))
                    .setContentText(text)
                    .setSmallIcon(R.drawable.notification)

            val navIntent = AppUtils.newActivityIntent(RouteLoggingActivity::class.java)
            // Builds a back stack of the home activity's parent stack, then the route logging
            // screen; FLAG_UPDATE_CURRENT reuses request code 0 each time.
            val resultPendingIntent = TaskStackBuilder.create(context).run {
                addParentStack(BaseHomeActivity.getTargetClass())
                addNextIntent(navIntent)
                getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }

            b.setContentIntent(resultPendingIntent)
            // A fixed id means each post replaces the previous one and cancelNotification removes
            // it.
            notifications.notify(1344, b.build())
        }
    }

    /**
     * Speech has no pause check, so reports are spoken even while paused.
     */
    private fun speakReport(data: OneOfDataJob) {
        val report = IntervalReport()
        stats.forEach { it.accumulate(data.main, data.our, job, report) }
        val tone = if (toneEnabled) SpeechTone.Interval else SpeechTone.None
        SpeechEventJob.enqueue(tone, report.toSpanned())
    }

    /**
     * Two separate reports are built from the same data, one for speech and one for the
     * notification.
     */
    fun onStatsUpdate(data: OneOfDataJob) {
        speakReport(data)
        val report = buildReport(data)
        postNotification(report)
        // Kept so onPausedChanged can repost it on resume.
        lastReport = report
    }

    fun onNavUpdate(j: NavJob) {
        job = j
    }

    /**
     * Reposting first and then cancelling means a pause clears the notification and a resume
     * restores the last report.
     */
    override fun onPausedChanged(paused: Boolean) {
        this.paused = paused
        lastReport?.let { postNotification(it) }
        cancelNotificationIfPaused()
    }

    override fun shutdown() {
        dataSync.unRegister()
        navDataSync.unRegister()
        context.getSharedPreferences("com.evdetor.mobile", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this)
        cancelNotification()
    }

    private fun cancelNotification() {
        notifications.cancel(1344)
    }

    private class IntervalStat private constructor(
        private val formatter: DataFormatter,
        private val mainEnabled: Boolean,
        private val ourEnabled: Boolean
    ) {

        fun accumulate(main: IntervalCalculator, our: IntervalCalculator, navJob: NavJob?, data: IntervalReport) {
            if (mainEnabled) {
                val formatted = formatter.format(null, navJob, main)
                // Nav-sourced values are kept only when marked primary; all other sources always
                // pass.
                if (formatted.isPrimary || formatted.sourceType != DataSource.Type.Nav) {
                    data.mainItems.add(formatted)
                }
            }
            if (ourEnabled) {
                // Our values are formatted without navigation data.
                data.ourItems.add(formatter.format(null, null, our))
            }
        }

        override fun toString(): String = "Interval Stat $formatter"

        companion object Factory {
            fun create(type: Int): IntervalStat? {
                // The last two digits pick the formatter and the hundreds pick the side: 5 is main
                // only, 105 our only, 205 both. Negative codes give a negative index and are
                // dropped.
                val formatter = DataFormatter.values().getOrNull(type % 100) ?: return null
                val mainEnabled = type < 100 || type >= 200
                val ourEnabled = type >= 100

                return IntervalStat(formatter, mainEnabled, ourEnabled)
            }
        }
    }

    private class IntervalReport(initialSize: Int = 10) {
        companion object {
            /**
             * Resolved on first use, so RWApp.getApp() must exist by then.
             */
            private val label by lazy { RWApp.getApp().getString(R.string.last_interval) }
        }

        /**
         * Items join with ", " and groups with ". label: "; main [a, b] and our [c] give "a, b.
         * label: c". If main is empty, our values appear with no label, because empty groups are
         * filtered out.
         */
        fun toNotificationText(): String? {
            return collectNonEmpty { item -> item.format() }
                ?.joinToString(separator = ". $label: ") { it.joinToString(", ") }
        }

        /**
         * Same grouping as the notification text, but items without speech are skipped and the
         * separator reads ". label. ".
         */
        fun toSpanned(): Spanned? {
            return collectNonEmpty { item -> item.speech }
                ?.joinTo(SpannableStringBuilder(), separator = ". $label. ") { it.joinTo(SpannableStringBuilder(), ", ") }
        }

        /**
         * Returns null when every group is empty, so callers can skip output entirely.
         */
        private fun collectNonEmpty(transform: (FormattedData) -> CharSequence?): List<List<CharSequence>>? {
            return groups
                .map { it.mapNotNull(transform) }
                .filter { it.isNotEmpty() }
                .takeIf { it.isNotEmpty() }
        }

        val mainItems = ArrayList<FormattedData>(initialSize)
        val ourItems = ArrayList<FormattedData>(initialSize)
        /**
         * Declared after both lists so it holds them initialized, and later additions to either
         * list show through it.
         */
        private val groups = listOf(mainItems, ourItems)
    }

    /**
     * Any key change reloads all preferences, not only the interval ones.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        loadPreferences(sharedPreferences)
    }

    companion object {
        /**
         * Used both as the seed key and as the dataSync registration, linking calculator results
         * to this announcer.
         */
        private val MESSAGE_KEY = FixedIntervalAnnouncer::class.java.name
    }
}
