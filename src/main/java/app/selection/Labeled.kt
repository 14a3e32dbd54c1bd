/*
 * Contract for anything exposing a label, which may be null.
 */
package app.selection

interface Labeled {
    val label: String?
}
