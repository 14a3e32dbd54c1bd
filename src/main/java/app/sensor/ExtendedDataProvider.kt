package app.sensor

import android.content.ContentValues

/**
 * A source of extra values (sensor readings, barometric altitude) that TrackPointStore.logPoint
 * writes into each logged track point.
 */
interface ExtendedDataProvider {
    /** True while this provider's values hold the altitude, so the fix's own altitude is left out. */
    fun suppliesAltitude(): Boolean

    /** Only enabled providers are asked to populate a point. */
    fun isEnabled(): Boolean

    fun populate(values: ContentValues)
}
