/*
 * Lists every entry in the app's log directory and uploads each one with its own LogUploadRequest,
 * one after another within this job. If the directory can't be listed, listFiles returns null and
 * nothing is sent.
 */
package app.sync

import app.main.RWAppHelper
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import app.logging.AppLogTree
import java.io.File

class PendingLogUploadJob: RWAsyncJob() {
    override fun doWork() {
        // \A anchors the match at the start of the name, so only names that begin with a
        // yyyy-MM-dd pattern count as dated.
        val datedFileNameRegex = Regex("\\A\\d{4}-\\d{2}-\\d{2}")
        val logDirectory = AppLogTree.getLogDirectory(RWAppHelper.instance)

        val logFiles = File(logDirectory).listFiles()
        logFiles?.forEach { file ->
            val fileName = file.name
            val uploadRequest = LogUploadRequest(file)
            // Files already named with a date get no second date prefix
            if (datedFileNameRegex.containsMatchIn(fileName)) {
                uploadRequest.addDatePrefix = false
            }
            uploadRequest.doWork()
        }
    }
}
