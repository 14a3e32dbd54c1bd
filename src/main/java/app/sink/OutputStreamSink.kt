/*
 * Adapts an OutputStream to Sink: write copies bytes from the front of the buffer's segment chain
 * into the stream and checks the timeout before each copy, while flush and close pass straight
 * through.
 */
package app.sink

import java.io.OutputStream

internal class OutputStreamSink(
    private val out: OutputStream,
    override val timeout: Timeout
) : Sink {
    override fun write(source: Buffer, byteCount: Long) {
        checkOffsetAndCount(source.size, 0, byteCount)
        var remaining = byteCount
        while (remaining > 0) {
            timeout.throwIfReached()
            val head = source.head!!
            val toCopy = minOf(remaining, (head.limit - head.pos).toLong()).toInt()
            out.write(head.data, head.pos, toCopy)

            head.pos += toCopy
            remaining -= toCopy
            source.size -= toCopy

            // An emptied segment is unlinked from the buffer before it is recycled, so the buffer
            // never still points at pooled memory.
            if (head.pos == head.limit) {
                source.head = head.pop()
                SegmentPool.recycle(head)
            }
        }
    }

    override fun flush() {
        out.flush()
    }

    override fun close() {
        out.close()
    }

    override fun toString(): String = "sink($out)"
}
