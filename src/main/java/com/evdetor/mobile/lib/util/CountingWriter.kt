/*
 * Wraps a writer, forwards close, flush and writes to it, and counts the characters written.
 */
package com.evdetor.mobile.lib.util

import java.io.Writer

class CountingWriter(dest: Writer) : Writer() {
    private val out: Writer = dest

    var count: Int = 0
        private set

    override fun close() {
        out.close()
    }

    override fun flush() {
        out.flush()
    }

    override fun write(cbuf: CharArray, off: Int, len: Int) {
        // Writer's other write methods route through this overload by default, so they are counted
        // too.
        count += len
        out.write(cbuf, off, len)
    }
}
