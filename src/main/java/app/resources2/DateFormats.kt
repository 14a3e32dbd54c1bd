package app.resources2

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** The date formats the screens and requests share: display forms in the device locale, wire forms in ISO 8601. */
object DateFormats {
    @JvmField val dateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
    @JvmField val dateTimeFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    @JvmField val mediumDateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
    @JvmField val mediumDateTimeFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
    @JvmField val monthYearDateFormatter: DateFormat = SimpleDateFormat("MMMM yyyy", Locale.getDefault())

    // The server's timestamps, e.g. 2024-05-01T08:30:00-07:00.
    @JvmField val localeFormatOne: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

    @JvmField val isoUtcDateTime: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
}
