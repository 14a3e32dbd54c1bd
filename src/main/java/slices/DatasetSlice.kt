package slices

/**
 * The points of a dataset between two positions, in order (what DatasetInterpolator.slice returns;
 * the track interpolator gives them as a sequence).
 */
typealias DatasetSlice<T> = Sequence<T>
