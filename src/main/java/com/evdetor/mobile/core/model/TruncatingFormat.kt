/*
 * A java.text.Format that renders numbers with k or m suffixes, flooring rather than rounding. The
 * big flag raises the k threshold from 1000 to 100000. Input that is not a Number formats as zero.
 */
package com.evdetor.mobile.core.model

import java.text.FieldPosition
import java.text.Format
import java.text.ParsePosition

class TruncatingFormat(big: Boolean) : Format() {
    private var milBreak = 1000000.0
    private var thoBreak: Double = if (big) 100000.0 else 1000.0
    override fun format(o: Any, buffer: StringBuffer, field: FieldPosition): StringBuffer {
        var v = if (o is Number) o.toDouble() else 0.0
        var note: String? = null
        if (v >= milBreak || v <= -milBreak) {
            v /= 1000000.0
            note = "m"
        } else if (v >= thoBreak || v <= -thoBreak) {
            v /= 1000.0
            note = "k"
        }
        // Floor moves negatives away from zero: 2599 gives 2.5k but -2550 gives -2.6k, and 1000000
        // gives 1.0m.
        if (v < 10.0 && v > -10.0) {
            buffer.append(Math.floor(v * 10.0) / 10.0)
        } else {
            buffer.append(Math.floor(v).toInt())
        }
        if (note != null) {
            buffer.append(note)
        }
        return buffer
    }

    override fun parseObject(string: String, position: ParsePosition): Any? {
        return Unit
    }

}
