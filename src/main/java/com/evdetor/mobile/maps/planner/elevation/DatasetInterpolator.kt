package com.evdetor.mobile.maps.planner.elevation

import com.evdetor.mobile.lib.model.tracks.SurfaceType
import com.evdetor.mobile.lib.model.tracks.TrackSpan
import slices.DatasetSlice

/**
 * Interface for accessing elevation profile data by various coordinate systems
 * (time, distance, percent) and converting between them.
 *
 * @param T The type of the dataset elements
 */
interface DatasetInterpolator<T> {
    /**
     * Available axis coordinate systems for interpolation.
     */
    enum class DomainAxis {
        /**
         * Under TIME, size and every position are times, so the product of size and percent from
         * positionAtPercent is a time too.
         */
        TIME,
        DISTANCE
    }

    /** The active domain axis for this interpolator. */
    val domain: DomainAxis

    /**
     * The full dataset size in the current domain's coordinates.
     */
    val size: Double

    /**
     * Get an interpolated dataset element at the given position.
     *
     * @param position The position in domain coordinates
     * @return The interpolated element, or null.
     */
    fun interpolatedAt(position: Double): T?

    /**
     * Get the position of the specified element.
     *
     * @param element The element to get the position for.
     * @return The position in domain coordinates
     */
    fun positionAt(element: T): Double

    /**
     * Get the position at the given percent (0.0 to 1.0).
     *
     * @param percent Value in range [0.0, 1.0]
     * @return The position in domain coordinates
     */
    fun positionAtPercent(percent: Double): Double = DatasetHelpers.distanceAtPercent(this, percent)

    /**
     * Slice the dataset to the given domain range.
     *
     * @param start Start position in domain coordinates
     * @param end End position in domain coordinates
     * @return The sliced range, or null
     */
    fun slice(start: Double, end: Double): DatasetSlice<T>?

    // --------------------------
    // Summary
    // --------------------------
    /**
     * The surface spans along this path.
     */
    val surfaces: List<TrackSpan<SurfaceType>>

    /**
     * The summary items joined into a single line.
     */
    val summary: String
        get() = DatasetHelpers.summaryText(this)

    /**
     * The items in the summary, empty by default.
     */
    val summaryItems: List<String>
        get() = DatasetHelpers.summaryItems(this)

    // --------------------------
    // Data Change Notifications
    // --------------------------
    /**
     * Listener callback interface for data change notifications.
     */
    interface ChangeListener<T> {
        /**
         * Called when the underlying dataset changes.
         * @param interpolator The updated interpolator with new dataset
         */
        fun onChanged(interpolator: DatasetInterpolator<T>)
    }

    /**
     * Register a listener to be notified of data changes.
     */
    fun registerChangeListener(listener: ChangeListener<T>)

    /**
     * Unregister a previously registered listener.
     */
    fun unregisterChangeListener(listener: ChangeListener<T>)

    /**
     * An interpolator without any data, measured by distance.
     */
    class Empty<U> : DatasetInterpolator<U> {
        // With size 0.0, positionAtPercent returns 0.0 for any finite percent, e.g. 0.5 gives 0.0
        // * 0.5 = 0.0.
        override val size: Double = 0.0

        // Fixed at DISTANCE, so consumers always read the positions of an Empty as distances.
        override val domain: DomainAxis = DomainAxis.DISTANCE

        // No surface spans, and the inherited summaryItems default is also empty.
        override val surfaces: List<TrackSpan<SurfaceType>>
            get() = emptyList()

        // Null for every position, so DatasetHelpers.interpolateAtPercent on an Empty also returns
        // null.
        override fun interpolatedAt(position: Double): U? = null

        // Every element maps to 0.0, matching the zero size.
        override fun positionAt(element: U): Double = 0.0

        // No listener is kept, because an Empty holds no data to change, so onChanged is never
        // called.
        override fun registerChangeListener(listener: ChangeListener<U>) {
        }

        // Null for any range, including when called through DatasetHelpers.sliceBySpan.
        override fun slice(start: Double, end: Double): DatasetSlice<U>? = null

        // Unregistering anything, even a listener that was never registered, does nothing.
        override fun unregisterChangeListener(listener: ChangeListener<U>) {
        }
    }

    /**
     * Provides the lowest and highest elevation of a dataset.
     */
    interface ElevationRanged {
        val elevationMinMax: Pair<Double, Double>
    }

    /**
     * Helper functions for consumers of DatasetInterpolator.
     */
    object DatasetHelpers {
        /** Whether the dataset is available; always true here. */
        fun <T> isAvailable(interpolator: DatasetInterpolator<T>): Boolean = true

        /** Human-readable summary using the provided summary items. */
        fun <T> summaryText(interpolator: DatasetInterpolator<T>): String =
            interpolator.summaryItems.joinToString(" \u00b7 ")

        /** Default summary items: none. */
        fun <T> summaryItems(interpolator: DatasetInterpolator<T>): List<String> = emptyList()

        /** Convenience conversion that returns an element at percent (0..1). */
        fun <T> interpolateAtPercent(interpolator: DatasetInterpolator<T>, percent: Double): T? =
            interpolator.interpolatedAt(interpolator.positionAtPercent(percent))

        /** Convenience conversion from a percent (0..1) to its position in domain coordinates. */
        fun <T> distanceAtPercent(interpolator: DatasetInterpolator<T>, pct: Double): Double =
            interpolator.size * pct

        /**
         * Convenience conversion for writing more readable code
         */
        fun <T> sliceBySpan(
            interpolator: DatasetInterpolator<T>,
            span: TrackSpan<*>
        ): DatasetSlice<T>? = interpolator.slice(span.start, span.end)
    }

}
