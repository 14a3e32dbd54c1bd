/*
 * Result of an operation: nothing, a value, or an error message.
 */
package app.ui

sealed class Outcome<out T> {
    object Empty : Outcome<Nothing>()
    open class Success<T>(val value: T) : Outcome<T>()
    open class Failure(val error: String) : Outcome<Nothing>()
}
