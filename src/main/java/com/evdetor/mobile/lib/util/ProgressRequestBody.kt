/*
 * Wraps another request body and reports progress while copying it to the sink in 2048-byte
 * chunks, flushing after each one.
 */
package com.evdetor.mobile.lib.util

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink

class ProgressRequestBody(private val delegate: RequestBody) : AbstractProgressRequestBody() {
    companion object {
        const val BUF_SIZE = 2048.toLong()
    }

    private var bytesWritten = 0.toLong()

    override fun writeTo(sink: BufferedSink) {
        // Reset so that a repeated write starts its progress from zero.
        bytesWritten = 0L
        val buffer = Buffer()
        // The whole delegate is buffered in memory first, so progress tracks the copy from this
        // buffer into the sink.
        delegate.writeTo(buffer)

        while (true) {
            val numBytes = buffer.read(sink.buffer, BUF_SIZE)
            if (numBytes == (-1).toLong()) break

            sink.flush()
            bytesWritten += numBytes
            updateProgress(bytesWritten, contentLength())
        }
    }

    override fun contentLength(): Long {
        return delegate.contentLength()
    }

    override fun contentType(): MediaType? {
        return delegate.contentType()
    }
}
