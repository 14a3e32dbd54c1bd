package slices

/**
 * A sub-range of a DatasetInterpolator's data, as returned by DatasetInterpolator.slice.
 */
interface DatasetSlice<T>
