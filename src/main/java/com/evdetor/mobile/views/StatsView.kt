/*
 * Shows a user's riding totals for their whole career or for one year, month or week, with tabs to
 * pick the period and prev/next buttons to step through it. Clicks go to setWalkType or
 * shiftInterval, which update the shared walkType and calendar, refresh tab captions and buttons,
 * and then call loadStats. loadStats hands a request to DataSync, whose callbacks pass results to
 * showStats, and showStats binds six stat views with staggered flip animations. requestStamp links
 * each response to the latest request so that older responses are dropped. The State parcel saves
 * the period, the shade and the last stats, and restoring redraws them without animation and
 * without a new request.
 */
package com.evdetor.mobile.views

import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.style.TextAppearanceSpan
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.TextView

import app.resources2.AppUtils

import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.core.model.RWConvert
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.CareerStats

import cannedjobs.CannedRequestJob
import app.jobs.net.CareerStatsRequest
import app.ui.binding.StatsPanelBinding

import java.text.DecimalFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

import nl.snp.mobile.R

class StatsView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener, Animation.AnimationListener {

    // Handles the outcome of requests that loadStats passes to doRequest. As an inner class it
    // compares each response with the view's current requestStamp and writes through the outer
    // binding.
    private inner class DataSync : AsyncRequestHandler() {
        fun onRequestOk(r: CareerStatsRequest) {
            var result: CareerStats? = r.result
            if (result != null) {
                // The loading shade stays visible until the response whose stamp matches the
                // latest loadStats call arrives. For example, tapping next twice quickly drops the
                // first reply.
                if (r.startTime != requestStamp) result = null //Ignore responses to outdated requests

                if (result != null) {
                    showStats(result, true)
                }
            }
        }

        /**
         * Canned responses carry no stamp, so they are always shown.
         */
        fun onRequestOk(r: CannedRequestJob) {
            showStats(r.stats, true)
        }

        fun onRequestError(r: CareerStatsRequest) {
            if (r.startTime != requestStamp) return //Ignore failures of outdated requests
            // Only the shade is hidden, and the stats already on screen stay as they were.
            binding.statsShade.visibility = View.GONE
        }
    }

    // Ordinals are stored in preferences and in State, so reordering entries changes what
    // restoreDefaultWalkType and onRestoreInstanceState select. INVALID is the starting value, so
    // the first setWalkType call always takes effect.
    enum class WalkType {
        CAREER, YEAR, MONTH, WEEK, INVALID
    }

    // When null, loadStats shows the canned stats resource instead. It is also part of the
    // registration key in onAttachedToWindow, so it must be set before the view is attached.
    var userId: String? = null

    private val binding: StatsPanelBinding
    // Starts as a detached placeholder so the first selection always has a previous tab to reset.
    private var selectedTab: TextView
    private var walkType: WalkType
    private var requestStamp: Long = 0
    // A moment inside the period being shown, not its start. shiftInterval moves it one period at
    // a time, and choosing Career resets it to now.
    private var calendar: GregorianCalendar
    private var accentColor: Int = 0
    private var headerColor: Int = 0
    // Groups thousands with no fraction, so 12345 becomes "12,345" in an English locale.
    private val noDecimalFormat = DecimalFormat("###,###")
    private val dataSync = DataSync()
    // The last stats shown, kept so onSaveInstanceState can store them.
    private var stats: CareerStats

    init {
        accentColor = resources.getColor(R.color.rwgps_orange)
        headerColor = resources.getColor(R.color.stat_header_color)

        selectedTab = TextView(context)
        walkType = WalkType.INVALID
        calendar = GregorianCalendar()
        stats = CareerStats()

        inflate(context, R.layout.view_stats, this)
        // Binding only works after inflate has added the child views.
        binding = StatsPanelBinding.bind(this)

        // All six controls are routed through onClick.
        arrayOf(
            binding.career, binding.year, binding.month,
            binding.week, binding.prev, binding.next
        ).forEach { it.setOnClickListener(this) }
    }

    // Returns false and does nothing when the tab's id is already selected. Otherwise the new tab
    // fades to the accent colour while the old one fades back, both over 500 ms. ArgbEvaluator
    // blends each colour channel instead of the raw int.
    private fun selectTabAnimated(tab: TextView): Boolean {
        if (tab.id == selectedTab.id) return false

        val set = AnimatorSet().setDuration(500)

        //Fade in the new tab
        tab.setTextColor(headerColor)
        val fadeIn = ObjectAnimator.ofInt(tab, "textColor", headerColor, accentColor)
        fadeIn.setEvaluator(ArgbEvaluator())
        set.play(fadeIn)

        //And fade out the old one at the same time
        selectedTab.setTextColor(headerColor)
        val fadeOut = ObjectAnimator.ofInt(selectedTab, "textColor", accentColor, headerColor)
        fadeOut.setEvaluator(ArgbEvaluator())
        set.play(fadeOut).with(fadeIn)

        set.start()
        // The selection changes at once, not when the fade ends.
        selectedTab = tab
        return true
    }

    // Enables next only if the same point one period later is already in the past. When calendar
    // is now, adding a month lands in the future and the result is false. After one step back it
    // lands at about the original moment, which is before the current time, so the result is true.
    private fun hasNextInterval() : Boolean {
        if (walkType == WalkType.CAREER) return false

        val nextCal = GregorianCalendar()
        nextCal.timeInMillis = calendar.timeInMillis
        nextCal.add(getCalendarInterval(), 1)
        return nextCal.timeInMillis < System.currentTimeMillis()
    }

    // The stamp is recorded before doRequest so that the reply can be matched against it in
    // DataSync.
    private fun loadStats() {
        binding.statsShade.visibility = View.VISIBLE
        val id = userId
        if (id != null) {
            val req = CareerStatsRequest(id, getInterval(), getIntervalValue())
            requestStamp = req.startTime
            dataSync.doRequest(req)
        } else {
            dataSync.doRequest(CannedRequestJob(R.raw.canned_stats))
        }
    }

    // The same switch without animation, used when restoring. The identity check keeps a
    // re-selected tab from being reset to the header colour.
    private fun selectTab(tab: TextView) {
        tab.setTextColor(accentColor)
        if (selectedTab !== tab) selectedTab.setTextColor(headerColor)
        selectedTab = tab
    }

    // Works on a copy so that calendar itself never moves. The +1 turns a weekStartsOn of 0 into
    // Calendar.SUNDAY (1). For example, in a Sunday-first calendar with weeks starting on Monday,
    // a shown Sunday first lands on the following Monday and is then moved back a week.
    private fun getAlignedWeekCalendar() : GregorianCalendar {
        val result = GregorianCalendar()
        result.timeInMillis = calendar.timeInMillis

        //We want the calendar pointing to the beginning of the week
        //that currently includes calendar
        result.set(Calendar.DAY_OF_WEEK, Account.get().weekStartsOn + 1)
        // Setting DAY_OF_WEEK stays within the current week and can land on a later day. If that
        // day falls after the shown date, step back one week so the calendar points at the start
        // of the week that contains the shown date.
        if (result.timeInMillis > calendar.timeInMillis) result.add(Calendar.WEEK_OF_YEAR, -1)
        return result
    }

    // The Calendar field that one prev/next step adds to.
    private fun getCalendarInterval() : Int {
        return when (walkType) {
            WalkType.YEAR -> Calendar.YEAR
            WalkType.MONTH -> Calendar.MONTH
            WalkType.WEEK -> Calendar.WEEK_OF_YEAR
            else -> 0
        }
    }

    // Period name sent with the request.
    private fun getInterval(): String {
        return when (walkType) {
            WalkType.CAREER -> "career"
            WalkType.YEAR -> "year"
            WalkType.MONTH -> "month"
            WalkType.WEEK -> "week"
            WalkType.INVALID -> "what?"
        }
    }

    // Calendar.MONTH is zero-based, so a calendar in the fourth month sends "YEAR-4". Week sends
    // the aligned start date as year-month-day without zero padding.
    private fun getIntervalValue(): String {
        return when (walkType) {
            WalkType.YEAR -> calendar.get(Calendar.YEAR).toString()
            WalkType.MONTH -> "${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.MONTH) + 1}"
            WalkType.WEEK -> {
                val cal = getAlignedWeekCalendar()
                "${cal.get(Calendar.YEAR)}-${cal.get(Calendar.MONTH) + 1}-${cal.get(Calendar.DAY_OF_MONTH)}"
            }
            else -> ""
        }
    }

    // dir is +1 or -1. Career has no periods to step through, and prev stays enabled for every
    // other type.
    private fun shiftInterval(dir: Int) {
        if (walkType == WalkType.CAREER)
            return

        calendar.add(getCalendarInterval(), dir)
        updateHeader()
        loadStats()
        binding.next.isEnabled =  hasNextInterval()
    }

    // When animated, each bindStatView call adds 50 ms, so the six views flip at 0, 50, 100, 150,
    // 200 and 250 ms. When not animated the delay stays 0 and nothing is posted.
    private fun showStats(newStats: CareerStats, animated: Boolean) {
        var delay: Long = 0
        binding.statsShade.visibility = View.GONE

        stats = newStats

        bindStatView(binding.rideCount, noDecimalFormat.format(stats.trips), context.getString(R.string.rides), animated, delay)
            .let { delay = it }
        bindStatView(binding.time, RWConvert.getBigDuration(stats.moving_time, false), context.getString(R.string.time_riding), animated, delay)
            .let { delay = it }
        // Element 0 is the displayed number, and element 1 is placed into the label string.
        with(RWConvertBase.getDistanceBigSplit(stats.distance, RWConvertBase.RoundType.NoDecimals)) {
            bindStatView(binding.distance, this[0], context.getString(R.string.dist_traveled, this[1]), animated, delay)
                .let { delay = it }
        }
        with(RWConvertBase.getDistanceSmallSplit(stats.elevation_gain, RWConvertBase.RoundType.NoDecimals)) {
            bindStatView(binding.eleGain, this[0], context.getString(R.string.elev_climbed, this[1]), animated, delay)
                .let { delay = it }
        }
        bindStatView(binding.calories, noDecimalFormat.format(stats.calories_burned), context.getString(R.string.calories), animated, delay)
            .let { delay = it }
        bindStatView(binding.photos, noDecimalFormat.format(stats.photos_uploaded), context.getString(R.string.photos_taken), animated, delay)
            .let { delay = it }
    }

    // Restores generic captions on the tabs finer than the chosen type, because updateHeader
    // writes dates into them. Going from WEEK to YEAR restores the month and week captions, and
    // the year caption is then overwritten with the year. WEEK resets nothing because updateHeader
    // rewrites all three.
    private fun updateTabLabels() {
        when(walkType) {
            WalkType.CAREER -> {
                binding.year.text = context.getString(R.string.uc_year)
                binding.month.text = context.getString(R.string.uc_month)
                binding.week.text = context.getString(R.string.uc_week)
            }
            WalkType.YEAR -> {
                binding.month.text = context.getString(R.string.uc_month)
                binding.week.text = context.getString(R.string.uc_week)
            }
            WalkType.MONTH -> {
                binding.week.text = context.getString(R.string.uc_week)
            }
            else -> {}
        }
    }

    // Career resets calendar to now, so picking a period afterwards starts from the current date.
    private fun updateNavigation() {
        if (walkType == WalkType.CAREER) {
            calendar = GregorianCalendar()
            binding.prev.isEnabled = false
            binding.next.isEnabled = false
        } else {
            binding.prev.isEnabled = true
            binding.next.isEnabled =  hasNextInterval()
        }
    }

    // Builds a two-line span with the value in the data style and the upper-cased label in the
    // label style. When animated, the view is hidden until its flip starts after delay. Returns
    // the delay for the next view.
    private fun bindStatView(view: TextView, topText: String, bottomText: String, animated: Boolean,  delay: Long): Long {
        var mDelay = delay

        if (animated)
            view.visibility = View.INVISIBLE

        val span = SpannableStringBuilder()
        span.append(topText)
        span.setSpan(TextAppearanceSpan(context, R.style.career_stats_data), 0, topText.length, 0)
        span.append("\n")
        span.append(bottomText.uppercase(Locale.getDefault()))
        // The label style starts at topText.length, so it also covers the newline.
        span.setSpan(TextAppearanceSpan(context, R.style.career_stats_label), topText.length, span.length, 0)
        view.text = span

        if (animated) {
            val flipAnim = AnimatorInflater.loadAnimator(context, R.animator.flip) as ObjectAnimator
            flipAnim.target = view
            view.postDelayed(FlipStartRunnable(flipAnim, view), mDelay)
            mDelay += 50
        }
        return mDelay
    }

    // Makes the view visible just before the flip starts, so the new text is not shown early.
    class FlipStartRunnable(private val animator: ObjectAnimator,
                            private val view: View) : Runnable {
        override fun run() {
            view.visibility = View.VISIBLE
            animator.start()
        }
    }

    // For weeks the captions come from the aligned start, so a week that began in the previous
    // month shows that month and its start day.
    private fun updateHeader() {
        when (walkType) {
            WalkType.YEAR -> {
                binding.year.text = calendar.get(Calendar.YEAR).toString()
            }
            WalkType.MONTH -> {
                binding.year.text = calendar.get(Calendar.YEAR).toString()
                binding.month.text = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()).uppercase(Locale.getDefault())
            }
            WalkType.WEEK -> {
                val cal = getAlignedWeekCalendar()
                binding.year.text = cal.get(Calendar.YEAR).toString()
                binding.month.text = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()).uppercase(Locale.getDefault())
                binding.week.text = cal.get(Calendar.DAY_OF_MONTH).toString()
            }
            else -> {}
        }
    }

    // INVALID falls back to the week tab.
    private fun setProperTab(animated: Boolean) {
        val tab = when(walkType)  {
            WalkType.CAREER -> binding.career
            WalkType.YEAR -> binding.year
            WalkType.MONTH -> binding.month
            WalkType.WEEK -> binding.week
            WalkType.INVALID -> binding.week
        }
        if (animated)  selectTabAnimated(tab) else selectTab(tab)

    }

    // Does nothing when the type is unchanged, and only real types are saved as the default.
    // walkType is set before updateNavigation because hasNextInterval reads it, and before
    // updateTabLabels so that updateHeader can overwrite the generic captions.
    private fun setWalkType(newType: WalkType) {
        if (walkType === newType)
            return

        if (newType !== WalkType.INVALID) {
            AppUtils.writeIntPref(context, "com.evdetor.mobile.settings.DEFAULT_STAT", newType.ordinal)
        }

        walkType = newType
        updateNavigation()
        updateTabLabels()
        updateHeader()

        setProperTab(true)

        loadStats()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // With a null userId the key becomes "statsView:null".
        dataSync.register("statsView:$userId")
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.v_career -> setWalkType(WalkType.CAREER)
            R.id.v_year -> setWalkType(WalkType.YEAR)
            R.id.v_month -> setWalkType(WalkType.MONTH)
            R.id.v_week -> setWalkType(WalkType.WEEK)
            R.id.v_next -> showNextInterval()
            R.id.v_prev -> showPreviousInterval()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        dataSync.unRegister()
    }

    // The state must be the State built by onSaveInstanceState. The saved stamp and shade are
    // restored so that a response matching the stamp is still accepted, and no new request is
    // sent.
    override fun onRestoreInstanceState(state: Parcelable?) {
        state?.also {
            val bState = it as State
            super.onRestoreInstanceState(bState.superState)
            calendar.timeInMillis = bState.timeMillis
            // An ordinal outside entries throws.
            walkType = WalkType.entries[bState.walkTypeOrdinal]
            requestStamp = bState.requestStamp
            binding.statsShade.visibility = bState.progressVisibility
            updateNavigation()
            updateHeader()
            setProperTab(false)
            showStats(bState.stats, false)
        }
    }

    override fun onSaveInstanceState(): Parcelable {
        return State(
            super.onSaveInstanceState(),
            calendar.timeInMillis,
            walkType.ordinal,
            requestStamp,
            binding.statsShade.visibility,
            stats
        )
    }

    private fun showNextInterval() {
        shiftInterval(1)
    }

    private fun showPreviousInterval() {
        shiftInterval(-1)
    }

    fun restoreDefaultWalkType() {
        // The default ordinal 0 is CAREER.
        setWalkType(WalkType.entries[AppUtils.readIntPref(context, "com.evdetor.mobile.settings.DEFAULT_STAT", 0)])
    }

    // writeToParcel and the Parcel constructor must use the same field order.
    class State : BaseSavedState {
        val timeMillis: Long
        val walkTypeOrdinal: Int
        val requestStamp: Long
        val progressVisibility: Int
        val stats: CareerStats

        constructor(superState: Parcelable?, timeMillis: Long, walkTypeOrdinal: Int,
                    requestStamp: Long, progressVisibility: Int, stats: CareerStats) : super(superState) {
            this.timeMillis = timeMillis
            this.walkTypeOrdinal = walkTypeOrdinal
            this.requestStamp = requestStamp
            this.progressVisibility = progressVisibility
            this.stats = stats
        }

        constructor(src: Parcel) : super(src) {
            timeMillis = src.readLong()
            walkTypeOrdinal = src.readInt()
            requestStamp = src.readLong()
            progressVisibility = src.readInt()
            // Throws if the parcel held null for stats.
            @Suppress("DEPRECATION")
            stats = src.readParcelable<CareerStats>(CareerStats::class.java.classLoader)!!
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeLong(timeMillis)
            out.writeInt(walkTypeOrdinal)
            out.writeLong(requestStamp)
            out.writeInt(progressVisibility)
            out.writeParcelable(stats, flags)
        }

        override fun describeContents(): Int { return 0 }

        // required field that makes Parcelables from a Parcel
        class StateCreator : Parcelable.Creator<State> {
            override fun createFromParcel(parcel: Parcel): State {
                return State(parcel)
            }

            override fun newArray(size: Int): Array<State?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR = StateCreator()
        }
    }

    override fun onAnimationEnd(animation: Animation) {
        // Makes the whole panel visible when an attached view animation finishes.
        visibility = VISIBLE
    }

    override fun onAnimationRepeat(animation: Animation) {}

    override fun onAnimationStart(animation: Animation) {}
}
