/*
 * Holds a single message string as an immutable value compared by content.
 */
package app.message

data class Message(
    val message: String,
)
