/*
 * Top-level extension helpers for the app: null-safe Cursor reads, Pair and Array conversions,
 * Html and bold-span text building, time helpers for Location and Handler, and bridges that turn a
 * Flow or ReceiveChannel into lifecycle-bound LiveData observers or coroutine jobs. Each function
 * works on its own, and none keeps state between calls. The observer helpers tie collection to the
 * given LifecycleOwner's scope, so that work is cancelled when the owner is destroyed.
 */
@file:JvmName("KotlinUtilsKt")

package com.evdetor.mobile.lib.util

import android.annotation.SuppressLint
import android.database.Cursor
import android.graphics.Typeface
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.asLiveData as lifecycleAsLiveData
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import app.resources2.AppUtils.ServerAddress
import com.google.gson.internal.bind.util.ISO8601Utils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import java.text.ParsePosition
import java.util.Date
import java.util.concurrent.TimeUnit

inline fun <reified T> Array<T>.asPair(): Pair<T, T> {
    // Throws IllegalArgumentException unless there are exactly two elements. For example,
    // arrayOf(1, 2) gives (1, 2), while arrayOf(1) or arrayOf(1, 2, 3) throws.
    require(size == 2) { "asPair requires exactly two elements" }
    return Pair(get(0), get(1))
}

/** Converts the receiving [ServerAddress] to an [HttpUrl.Builder]. */
fun ServerAddress.toHttpUrlBuilder(): HttpUrl.Builder {
    val builder = HttpUrl.Builder().scheme(scheme).host(host)
    // The port is set only when it is positive, so 0 or a negative value keeps OkHttp's default
    // for the scheme (80 for http, 443 for https).
    if (port > 0)
        builder.port(port)
    return builder
}

/**
 * getColumnIndex returns -1 for an unknown column, so both a missing column and a SQL NULL give
 * null instead of throwing or reading a default 0. The Int, Long and String variants below follow
 * the same rule.
 */
fun Cursor.getDoubleOrNull(columnName: String): Double? {
    val idx = getColumnIndex(columnName)
    return if (idx >= 0 && !isNull(idx)) getDouble(idx) else null
}

fun Cursor.getIntOrNull(columnName: String): Int? {
    val idx = getColumnIndex(columnName)
    return if (idx >= 0 && !isNull(idx)) getInt(idx) else null
}

fun Cursor.getLongOrNull(columnName: String): Long? {
    val idx = getColumnIndex(columnName)
    return if (idx >= 0 && !isNull(idx)) getLong(idx) else null
}

fun Cursor.getStringOrNull(columnName: String): String? {
    val idx = getColumnIndex(columnName)
    return if (idx >= 0 && !isNull(idx)) getString(idx) else null
}

/** Converts the receiving [Location] as a time in milliseconds. */
fun Location.locationTimeMillis(): Long {
    // Subtracting now from the fix's elapsed-realtime stamp gives the fix's age as a negative
    // offset, and adding that to the wall clock dates it. For example, a fix 2,000 ms old at wall
    // time 1,000,000 gives 998,000.
    val dT = TimeUnit.NANOSECONDS.toMillis(elapsedRealtimeNanos - SystemClock.elapsedRealtimeNanos())
    return dT + System.currentTimeMillis()
}

fun Boolean.toVisibility(): Int {
    // false maps to GONE rather than INVISIBLE, so the view also gives up its layout space.
    return if (this) View.VISIBLE else View.GONE
}

/**
 * A wrapper for [Html.fromHtml] that handles pre-Nougat formatting.
 */
@SuppressLint("ObsoleteSdkInt")
fun String.htmlToSpanned(): Spanned {
    @Suppress("DEPRECATION")
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT)
    } else {
        Html.fromHtml(this)
    }
}

inline fun <T, R> Pair<T, T>.mapPair(transform: (value: T) -> R): Pair<R, R> {
    return transform(first) to transform(second)
}

fun <T> asLiveData(flow: Flow<T>): LiveData<T> = flow.lifecycleAsLiveData()

fun <T> Flow<T>.observe(lifecycleOwner: LifecycleOwner, func: (T) -> Unit): Observer<T> {
    // The Observer is returned so the caller can remove it later. LiveData delivers values on the
    // main thread, and the flow runs in lifecycleScope's context, so it is cancelled when the
    // owner is destroyed.
    val obs = Observer<T> { func(it) }
    lifecycleAsLiveData(lifecycleOwner.lifecycleScope.coroutineContext).observe(lifecycleOwner, obs)
    return obs
}

fun <T> ReceiveChannel<T>.observeChannel(lifecycleOwner: LifecycleOwner, func: (T) -> Unit) =
        consumeAsFlow().observe(lifecycleOwner, func)

/**
 * Observe a flow on a thread specified by a handler.
 *
 * @param func fired on the [handler]'s thread instead of the lifecycle observer's main thread or the
 *             default coroutine dispatcher.
 */
fun <T> Flow<T>.observeOnHandler(
        lifecycleOwner: LifecycleOwner,
        handler: Handler,
        func: (T) -> Unit
): Job {
    // func runs on the handler's Looper thread, and "observer" only names the dispatcher.
    // Cancelling the returned Job stops collection before the lifecycle ends.
    val context = handler.asCoroutineDispatcher("observer")
    return lifecycleOwner.lifecycle.coroutineScope.launch(context) {
        collect { func(it) }
    }
}

/**
 * A helper method for [Handler] that accepts a token as an argument and runs
 * the [Runnable] at [delayMillis] milliseconds from now.
 */
fun Handler.postAtTimeWithToken(delayMillis: Long, token: Any, r: () -> Unit): Boolean {
    // The deadline is measured on uptimeMillis, which does not advance in deep sleep. The token
    // allows removeCallbacksAndMessages(token) to drop this post. Returns false if the Looper is
    // quitting.
    return postAtTime({ r() }, token, SystemClock.uptimeMillis() + delayMillis)
}

fun Handler.postDelayedAction(delayMillis: Long, r: () -> Unit): Boolean {
    // The wrapping Runnable is not returned, so this post can't be removed with removeCallbacks on
    // its own.
    return postDelayed({ r() }, delayMillis)
}

fun <T> ReceiveChannel<T>.receiveWhileOpen(
        scope: CoroutineScope,
        dispatcher: CoroutineDispatcher = Dispatchers.Default,
        func: suspend (T) -> Unit
): Job = scope.launch(dispatcher) {
    // receive() throws ClosedReceiveChannelException once the channel is closed
    try {
        // isActive ends the loop after cancellation. A channel closed with a cause makes receive()
        // throw that cause instead, and that escapes and fails the job, as do exceptions from
        // func.
        while (isActive) func(receive())
    } catch (e: ClosedReceiveChannelException) {
        // no-op
    }
}

/** Adds spans for text delimited by "**" */
fun String.toBoldSpans(): CharSequence {
    val str = SpannableStringBuilder()
    // Splitting on ** puts marked text at odd indexes and drops the markers. For example, "a **b**
    // c" becomes ["a ", "b", " c"], so only "b" is bolded. An unmatched trailing ** bolds
    // everything after it.
    split("**").forEachIndexed { index, s ->
        val start = str.length
        str.append(s)
        if (index % 2 != 0) {
            str.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    str.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
    return str
}

/**
 * Convert a [Pair] of 2 nullable types to a [Pair] of 2 non-null types
 *
 * Usage:
 *
 * (x to y).nonNullPair()?.let { (nonNullX, nonNullY) ->
 *   // do what you need to do with your non-null values
 * }
 */
fun <T : Any> Pair<T?, T?>.nonNullPair(): Pair<T, T>? {
    val (first, second) = this
    return if (first == null || second == null) {
        null
    } else {
        first to second
    }
}

fun String.parseIso8601(): Date? {
    return try {
        // Parsing starts at index 0. Any failure, including malformed text, returns null instead
        // of throwing.
        ISO8601Utils.parse(this, ParsePosition(0))
    } catch (e: Exception) {
        null
    }
}

fun <T, R> Flow<T>.zipWithNext(transform: (previous: ValueHolder<T>?, current: T) -> R) =
    flow {
        // previous is null only before the first value; later values are wrapped, so a null T
        // still counts as present. For example, upstream 1, 2, 3 emits transform(null, 1),
        // transform(1, 2) and transform(2, 3), because previous is updated after each emit.
        var previous: ValueHolder<T>? = null
        collect {
            emit(transform(previous, it))
            previous = ValueHolder(it)
        }
    }
