package app.download

import app.jobs2.IndexedJob
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.lib.jobs.net.HttpClients
import okhttp3.Request
import okio.buffer
import okio.sink
import java.io.File

class FileDownloadJob(
    private val source: String,
    private val dest: File
) : RWAsyncJob() {

    override fun doWork() {
        // Missing parent folders are created so the sink can open dest.
        dest.parentFile?.mkdirs()

        val request = Request.Builder().url(source).build()
        val response = HttpClients.getDefaultClient().newCall(request).execute()
        try {
        // An error status fails the job, and its body is not written as the download.
        if (!response.isSuccessful) { error = "HTTP ${response.code}"; return }
        // Without a body, nothing is written and no progress is queued.
        val body = response.body ?: return

        val totalBytes = body.contentLength()
        var bytesWritten = 0L

        val source = body.source()
        val sink = dest.sink().buffer()
        try {

        // Write the file
        while (true) {

            // Read up to 8K
            val read = source.read(sink.buffer, 8192)

            // EOF
            if (-1L == read) {
                break
            }

            // Update byte count
            bytesWritten += read

            // Pass complete segments on to the file
            sink.emitCompleteSegments()

            // Progress update
            val progress = IndexedJob(totalBytes.toInt(), bytesWritten.toInt())
            // A progress job is queued after every read; total is -1 when the length is unknown.
            progress.setTag(tag)
            progress.enqueue()
        }

        sink.writeAll(source)

        // Flushing pushes the buffered tail to the file before closing.
        sink.flush()
        } finally {
        sink.close()
        }
        } finally {
        response.close()
        }
    }
}
