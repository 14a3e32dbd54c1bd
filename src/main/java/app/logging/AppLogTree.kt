/*
 * Formats each Timber call as "HH:mm:ss.SSS L/tag: message", followed by the stack trace when one
 * is given, and appends it to the current day's file. Both the file name and the time come from
 * the same Date, so a line is always filed under the day its timestamp belongs to.
 */
package app.logging

import android.content.Context
import android.util.Log
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A Timber tree that appends every log line to a file per day, "<yyyy-MM-dd>.log", in the log
 * directory. PendingLogUploadJob uploads that directory's files.
 */
class AppLogTree(context: Context) : Timber.Tree() {
    private val directory = File(getLogDirectory(context))

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val now = Date()
        // Any other priority, such as Log.ASSERT, is written as "A". For example, a warning tagged
        // Sync reads "12:00:00.000 W/Sync: text".
        val level = when (priority) {
            Log.VERBOSE -> "V"
            Log.DEBUG -> "D"
            Log.INFO -> "I"
            Log.WARN -> "W"
            Log.ERROR -> "E"
            else -> "A"
        }
        // The lock on the tree keeps lines from several threads whole. mkdirs runs on every call,
        // so a deleted directory is created again.
        synchronized(this) {
            directory.mkdirs()
            File(directory, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log").appendText(
                SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " $level/${tag ?: ""}: $message\n" +
                    (t?.let { Log.getStackTraceString(it) + "\n" } ?: "")
            )
        }
    }

    companion object {
        @JvmStatic
        fun getLogDirectory(context: Context): String = File(context.filesDir, "logs").path
    }
}
