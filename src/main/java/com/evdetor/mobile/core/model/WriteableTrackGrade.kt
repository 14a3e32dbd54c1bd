/*
 * Exposes a grade value that callers can both read and overwrite.
 */
package com.evdetor.mobile.core.model

interface WriteableTrackGrade {
    var grade: Double
}
