package app.selection

/**
 * Implemented by types that can supply a label string.
 */
interface Labeled {
    fun getLabel(): String
}
