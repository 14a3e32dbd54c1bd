package crashreport

import android.util.Log
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.instrument.InstrumentData
import com.facebook.FacebookSdk
import org.json.JSONArray
import org.json.JSONException
import com.facebook.internal.Utility
import com.facebook.internal.instrument.ExceptionAnalyzer
import com.facebook.internal.instrument.InstrumentUtility

/***
 * A Java global exception handler for uncaught exceptions.
 */
class CrashReportHandler private constructor(
    /** The previous default exception handler.  */
    private val defaultHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {
    /** Comparator used to sort the crash reports.  */
    private object ReportComparator : Comparator<InstrumentData> {
        override fun compare(a: InstrumentData, b: InstrumentData): Int {
            return a.compareTo(b)
        }
    }

    // This is the global error handler for uncaught exceptions in any thread
    override fun uncaughtException(t: Thread, e: Throwable) {
        // Only exceptions matched by isSDKRelatedException are logged and recorded, but all of them
        // are still passed on below.
        if (InstrumentUtility.isSDKRelatedException(e)) {
            // Log an error to the ExceptionAnalyzer
            ExceptionAnalyzer.execute(e)
            InstrumentData.Builder.build(e, InstrumentData.Type.CrashReport).save()
        }

        // Pass the error on to the previous handler
        defaultHandler?.uncaughtException(t, e)
    }

    companion object {
        // Singleton handler used to enforce that this is only enabled once
        private var installedHandler: CrashReportHandler? = null

        private val TAG = CrashReportHandler::class.java.canonicalName

        private fun uploadCrashReports() {
            if (Utility.isDataProcessingRestricted) {
                return
            }
            val crashLogs = InstrumentUtility.listExceptionReportFiles()
            val crashReports: MutableList<InstrumentData> = ArrayList(crashLogs.size)
            for (file in crashLogs) {
                crashReports.add(InstrumentData.Builder.load(file))
            }

            // Now only keep valid reports
            val validReports: MutableCollection<InstrumentData> = ArrayList()
            for (report in crashReports) {
                if (report.isValid)
                    validReports.add(report)
            }

            // Sort the reports
            val instrumentData =
                validReports.sortedWith(ReportComparator)

            // Build the json array
            val crashLogsArray = JSONArray()
            // At most five reports are sent; with eight valid reports, only the first five in
            // sorted order go into the array.
            for (i in 0 until instrumentData.size.coerceAtMost(5)) {
                crashLogsArray.put(instrumentData[i])
            }

            InstrumentUtility.sendReports(
                "crash_reports",
                crashLogsArray,
                object : GraphRequest.Callback {
                    override fun onCompleted(response: GraphResponse) {
                        try {
                            // Any response error returns before the loop below, so the reports are
                            // not touched.
                            if (response.error != null) {
                                return
                            }

                            val jsonResponse = response.jsonObject ?: return


                            // getBoolean throws JSONException when "success" is missing or not a
                            // boolean; that is caught below and handled like a failed upload.
                            if (jsonResponse.getBoolean("success")) {
                                // Log uploaded successfully, clear the reports

                                for (report in instrumentData.take(5)) {
                                    report.clear()
                                }
                            }
                        } catch (e: JSONException) {
                            // Ignore
                        }
                    }
                })
        }

        /***
         * Enable the CrashReportHandler to handle all uncaught exceptions.
         */
        @Synchronized
        fun enable() {
            if (FacebookSdk.getAutoLogAppEventsEnabled()) uploadCrashReports()

            // uploadCrashReports runs before this check, so every call to enable can start an
            // upload, even when the handler is already installed.
            if (installedHandler != null) {
                Log.w(TAG, "Already enabled!")
                return
            }

            // Install the singleton handler
            val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
            // The previous default handler is kept so every uncaught exception is still forwarded
            // to it; if there was none, forwarding is skipped.
            installedHandler = CrashReportHandler(defaultUncaughtExceptionHandler)
            Thread.setDefaultUncaughtExceptionHandler(installedHandler)
        }

    }
}
