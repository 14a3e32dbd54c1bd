/*
 * Uploads saved error reports in one batch and deletes the local copies only after the server
 * confirms success. Report files are read from the instrument report directory and wrapped as
 * ErrorReportData. Invalid reports are dropped, the rest are sorted, and at most 1000 are sent as
 * a JSON array to "error_reports". writeReport saves a single report and ignores any failure.
 */
package errorreport

import com.facebook.internal.Utility
import com.facebook.internal.instrument.InstrumentUtility
import com.facebook.internal.instrument.errorreport.ErrorReportData
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.FacebookSdk
import org.json.JSONArray
import org.json.JSONException
import java.io.File
import java.io.FilenameFilter

object ErrorReportUploader {

    @JvmStatic
    fun uploadIfEnabled() {
        // Uploads only when automatic app event logging is enabled.
        if (FacebookSdk.getAutoLogAppEventsEnabled()) {
            uploadReports()
        }
    }

    @JvmStatic
    fun getReportFiles(): Array<File> {
        // With no report directory, the result is an empty array.
        val reportDir = InstrumentUtility.getInstrumentReportDir() ?: return emptyArray()
        return reportDir.listFiles(ErrorLogFilter)
    }

    @JvmStatic
    fun writeReport(content: String) {
        try {
            ErrorReportData(content).save()
        } catch (e: Exception) {}
    }

    @JvmStatic
    fun uploadReports() {
        // While data processing is restricted, nothing is read or sent.
        if (Utility.isDataProcessingRestricted) return

        // Order comes from ErrorReportData's own compareTo.
        val reports = getReportFiles()
            .map { ErrorReportData(it) }
            .filter { it.isValid }
            .sortedWith(ReportComparator)
        val jsonReports = JSONArray()

        for (i in reports.indices) {
            // With 1500 valid reports, indices 0 to 999 are added and the loop breaks at 1000.
            if (i < 1000) jsonReports.put(reports[i]) else break
        }

        InstrumentUtility.sendReports("error_reports", jsonReports, object : GraphRequest.Callback {
            override fun onCompleted(response: GraphResponse) {
                try {
                    // A response error returns early, so every local report file is kept.
                    response.error?.let {
                        return
                    }

                    // Local reports are removed only once the server confirms the upload
                    response.jsonObject?.let { jsonObject ->
                        if (jsonObject.getBoolean("success")) {
                            // take(1000) selects the same sorted reports that were sent, so unsent
                            // ones stay on disk.
                            for (report in reports.take(1000)) {
                                report.clear()
                            }
                        }
                    }
                } catch (e: JSONException) {
                }
            }
        })
    }

    private object ReportComparator : Comparator<ErrorReportData> {
        override fun compare(a: ErrorReportData, b: ErrorReportData): Int {
            return a.compareTo(b)
        }
    }

    private object ErrorLogFilter : FilenameFilter {
        override fun accept(directory: File?, name: String): Boolean {
            // For example, "error_log_42.json" is accepted, but "error_log_.json" is rejected
            // because at least one digit is required.
            return name.matches(Regex(String.format("^%s[0-9]+.json$", "error_log_")))
        }
    }
}
