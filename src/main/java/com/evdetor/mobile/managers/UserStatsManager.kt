/*
 * Loads a user's statistics for a chosen interval (career, year, month or week) and reports them
 * to listeners, keeping a calendar cursor that can be stepped back and forth. Requests only go out
 * after start() has registered DataSync; before that, requestStats just records the interval type.
 * One server request at a time is tracked through pendingRequestId. The cursor, type and stats
 * fields change only when a non-null result arrives. saveState and restoreState carry the cursor,
 * type and pending id across recreation, so start() can either wait for the outstanding reply or
 * issue a fresh request.
 */
package com.evdetor.mobile.managers

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.jobs.net.StatsHistogramRequest
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.StatsInterval
import logging.Logger2
import nl.snp.mobile.R
import cannedjobs.CannedRequestJob
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.DAY_OF_WEEK
import java.util.Calendar.DAY_OF_YEAR
import java.util.Calendar.WEEK_OF_YEAR
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class UserStatsManager {
    fun interface Listener {
        fun onStatsLoaded(stats: StatsInterval, intervalType: StatsInterval.Type, cacheResult: Boolean)
        fun onLoadingStarted() {}
    }

    companion object

    private var cursor: GregorianCalendar = GregorianCalendar()
    private var intervalType: StatsInterval.Type = StatsInterval.Type.CAREER
    private var stats: StatsInterval = StatsInterval()
    private val listeners = mutableSetOf<Listener>()

    /**
     * Set this before start(), because it is part of the registration name. A blank key makes
     * requestStats load canned stats instead of calling the server.
     */
    var statsKey: String = ""

    private var registered = false
    private var pendingRequestId: Long = -1
    private var pendingRestore = false
    private val dataSync = DataSync()

    fun start() {
        dataSync.register("UserStatsManager:$statsKey")
        registered = true
        // A restored pending id means a reply is still outstanding. Listeners are only told that
        // loading is under way, since requestStats would return early anyway.
        if (pendingRequestId != -1L) {
            notifyLoading()
        } else {
            // After restoreState, this passes false, which onRequestSucceeded later hands to
            // listeners as cacheResult.
            requestStats(this.cursor, this.intervalType, !this.pendingRestore)
        }
        pendingRestore = false
    }

    fun stop() {
        dataSync.unRegister()
    }

    fun addListener(listener: Listener): Boolean = listeners.add(listener)

    fun removeListener(listener: Listener): Boolean = listeners.remove(listener)

    fun setIntervalType(intervalType: StatsInterval.Type) {
        // The new type is requested with the current cursor. The field itself changes only when
        // the result arrives, or at once if not yet registered.
        if (this.intervalType != intervalType) {
            requestStats(this.cursor, intervalType, true)
        }
    }

    fun setIntervalValue(intervalType: StatsInterval.Type, intervalValue: String) {
        // The format is chosen per type. An unparsable value falls back to now, and CAREER always
        // uses now.
        val dateFormat = when (intervalType) {
            StatsInterval.Type.YEAR -> "yyyy"
            StatsInterval.Type.MONTH -> "yyyy-MM"
            StatsInterval.Type.WEEK -> "yyyy-MM-dd"
            StatsInterval.Type.CAREER -> null
        }

        val date = if (dateFormat != null) {
            SimpleDateFormat(dateFormat, Locale.ENGLISH).let {
                try {
                    it.parse(intervalValue)
                } catch (e: ParseException) {
                    Logger2.warn("UserStatsManager: Failed to parse interval value '$intervalValue' for '${intervalType.value}', using today")
                    Date()
                }
            }
        } else {
            Date()
        }

        val queryDate = GregorianCalendar().apply { time = date }
        requestStats(queryDate, intervalType, true)
    }

    fun stepForward() {
        shiftInterval(1)
    }

    fun stepBack() {
        shiftInterval(-1)
    }

    /**
     * The start of the next interval must already be in the past. In MONTH mode with the cursor in
     * the current month, the next month starts in the future, so the result is false. CAREER gives
     * false through the null offset.
     */
    fun canStepForward(): Boolean {
        return offsetCalendar(1, this.cursor, this.intervalType)?.let {
            val nextStart = startOfInterval(it, this.intervalType) ?: return false
            nextStart.timeInMillis < System.currentTimeMillis()
        } ?: false
    }

    fun hasInterval(): Boolean = this.intervalType != StatsInterval.Type.CAREER

    /**
     * The enum ordinal is stored, and restoreState indexes values() with it, so the enum order
     * must stay stable between save and restore.
     */
    fun saveState(): Parcelable? = State(cursor.timeInMillis, intervalType.ordinal, pendingRequestId)

    fun restoreState(state: Parcelable) {
        (state as? State)?.let {
            // Only a State instance is applied. pendingRestore makes the next start() request
            // without notifying as a fresh load.
            this.cursor.timeInMillis = it.timeMillis
            this.intervalType = StatsInterval.Type.values()[it.intervalOrdinal]
            this.pendingRequestId = it.requestId
            this.pendingRestore = true
        }
    }

    /**
     * Works on a clone so the cursor is never mutated. CAREER returns null, which disables
     * stepping.
     */
    private fun offsetCalendar(offset: Int, calendar: GregorianCalendar, type: StatsInterval.Type): GregorianCalendar? = when (type) {
        StatsInterval.Type.YEAR -> calendar.clone().let { it as GregorianCalendar }.apply { add(Calendar.YEAR, offset) }
        StatsInterval.Type.MONTH -> calendar.clone().let { it as GregorianCalendar }.apply { add(Calendar.MONTH, offset) }
        StatsInterval.Type.WEEK -> calendar.clone().let { it as GregorianCalendar }.apply { add(Calendar.WEEK_OF_YEAR, offset) }
        StatsInterval.Type.CAREER -> null
    }

    private fun shiftInterval(offset: Int) {
        offsetCalendar(offset, cursor, intervalType)?.let {
            val millis = System.currentTimeMillis()
            // A forward step can overshoot. In WEEK mode a cursor two days ago plus one week lands
            // five days ahead, so it is clamped to the current moment.
            if (it.timeInMillis > millis) it.timeInMillis = millis // don't go past today
            requestStats(it, intervalType, true)
        }
    }

    private fun startOfInterval(calendar: GregorianCalendar, type: StatsInterval.Type): GregorianCalendar? {
        val ret = calendar.clone() as GregorianCalendar
        when (type) {
            StatsInterval.Type.WEEK -> {
                val previousMillis = ret.timeInMillis
                // DAY_OF_WEEK is weekStartsOn + 1, so 0 selects Sunday and 1 Monday. Setting it
                // stays inside the calendar's own week, so the result can land after the cursor.
                // For example, with a Monday start and a Sunday cursor in a Sunday-first calendar,
                // it lands on the next Monday, and the check below steps back one week. Time of
                // day is kept.
                ret.set(DAY_OF_WEEK, Account.get().weekStartsOn + Calendar.SUNDAY)
                if (ret.timeInMillis > previousMillis)
                    ret.add(WEEK_OF_YEAR, -1)
            }
            StatsInterval.Type.MONTH -> ret.set(DAY_OF_MONTH, 1)
            StatsInterval.Type.YEAR -> ret.set(DAY_OF_YEAR, 1)
            StatsInterval.Type.CAREER -> return null
        }
        return ret
    }

    private fun requestStats(cursor: GregorianCalendar, intervalType: StatsInterval.Type, notifyListeners: Boolean) {
        // While a server request is pending, further requests are dropped, not queued.
        if (pendingRequestId != -1L) return
        if (!registered) {
            this.intervalType = intervalType
            return
        }
        notifyLoading()
        val params = RequestParams(cursor, intervalType, notifyListeners)
        // Without a stats key the bundled canned stats are loaded instead
        val request: RWAsyncJob = if (statsKey.isNotBlank()) {
            // Month and day are not zero-padded, so the fourth month of a year produces "year-4"
            // rather than matching the "yyyy-MM" pattern used in setIntervalValue.
            val statsDate = startOfInterval(cursor, intervalType)?.let {
                val year = it.get(Calendar.YEAR)
                val month = it.get(Calendar.MONTH) + 1
                val day = it.get(Calendar.DAY_OF_MONTH)
                when(intervalType) {
                    StatsInterval.Type.YEAR -> "$year"
                    StatsInterval.Type.MONTH -> "$year-$month"
                    StatsInterval.Type.WEEK -> "$year-$month-$day"
                    else -> ""
                }
            } ?: ""
            StatsHistogramRequest(statsKey, intervalType.value, statsDate, params).also {
                // The request's startTime serves as its id. DataSync ignores replies whose
                // startTime differs.
                pendingRequestId = it.startTime
            }
        } else {
            // The canned job leaves pendingRequestId at -1, and its reply is accepted without an
            // id check.
            CannedRequestJob(R.raw.canned_stats_interval, params)
        }
        dataSync.doRequest(request)
    }

    private fun notifyLoading() {
        listeners.forEach { it.onLoadingStarted() }
    }

    private fun notifyListeners(cacheResult: Boolean) {
        listeners.forEach { it.onStatsLoaded(stats, intervalType, cacheResult) }
    }

    private fun onRequestFailed() {
        // Clearing the id first lets the next request go out. Listeners then receive the previous
        // stats with cacheResult false.
        pendingRequestId = -1
        Logger2.debug("UserStatsManager: stats request failed")
        notifyListeners(cacheResult = false)
    }

    private fun onRequestSucceeded(stats: StatsInterval?, params: RequestParams) {
        pendingRequestId = -1
        // A null result leaves the cursor, type and stats unchanged, but listeners are still
        // notified, again with cacheResult false.
        stats?.let {
            this.cursor = params.cursor
            this.intervalType = params.type
            this.stats = it
            notifyListeners(params.notifyListeners)
        } ?: run {
            Logger2.warn("UserStatsManager: stats request succeeded but has null stats")
            notifyListeners(cacheResult = false)
        }
    }

    private class State(
        val timeMillis: Long = 0,
        val intervalOrdinal: Int = 0,
        val requestId: Long = 0
    ) : Parcelable {
        override fun describeContents(): Int = 0

        /**
         * The write order (long, int, long) must match the read order in createFromParcel.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(timeMillis)
            dest.writeInt(intervalOrdinal)
            dest.writeLong(requestId)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<State> {
                override fun createFromParcel(source: Parcel): State = State(source.readLong(), source.readInt(), source.readLong())
                override fun newArray(size: Int): Array<State?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Travels with the job as its target state and comes back with the reply, so the result is
     * applied to the cursor and type that were requested, not the current ones.
     */
    private class RequestParams(val cursor: GregorianCalendar, val type: StatsInterval.Type, val notifyListeners: Boolean)

    /**
     * Its overloads are selected by job type: server histogram success, server error and canned
     * success.
     */
    private inner class DataSync : AsyncRequestHandler() {
        @Keep
        fun onRequestOk(request: StatsHistogramRequest) {
            // Replies from requests that are no longer pending, such as ones from before a restore
            // with a different id, are ignored.
            if (request.startTime == pendingRequestId) {
                onRequestSucceeded(request.result, request.targetState as RequestParams)
            }
        }

        @Keep
        fun onRequestError(request: StatsHistogramRequest) {
            if (request.startTime == pendingRequestId) {
                onRequestFailed()
            }
        }

        @Keep
        fun onRequestOk(stock: CannedRequestJob) {
            onRequestSucceeded(stock.statsInterval, stock.requestParams as RequestParams)
        }
    }
}
