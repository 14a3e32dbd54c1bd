package slices

/**
 * The points of a dataset between two domain positions, in order; TrackInterpolator.slice yields
 * them lazily as a sequence.
 */
typealias DatasetSlice<T> = Sequence<T>
