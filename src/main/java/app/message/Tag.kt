/*
 * Wraps one tag string as an immutable value compared by content.
 */
package app.message

data class Tag(
    val tag: String,
)
