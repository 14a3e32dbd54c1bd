// Stands in for the Mapbox Maps SDK (com.mapbox.bindgen): the result and value holders its calls answer with.
package com.mapbox.bindgen

/** Either an error or a value, as the SDK's asynchronous calls hand them back. */
class Expected<E, V> internal constructor(val error: E?, val value: V?) {
    val isValue: Boolean get() = error == null
    val isError: Boolean get() = error != null

    override fun toString() = if (isError) "Expected(error=$error)" else "Expected(value=$value)"
}

object ExpectedFactory {
    @JvmStatic fun <E, V> createValue(value: V): Expected<E, V> = Expected(null, value)
    @JvmStatic fun <E, V> createError(error: E): Expected<E, V> = Expected(error, null)
    @JvmStatic fun <E> createNone(): Expected<E, None> = Expected(null, None.getInstance())
}

/** The value of a call that answers nothing. */
class None private constructor() {
    companion object {
        private val instance = None()
        @JvmStatic fun getInstance(): None = instance
    }
}

/** A loosely typed value (number, string, boolean, list or map). */
class Value(val contents: Any?) {
    override fun equals(other: Any?) = other is Value && other.contents == contents
    override fun hashCode() = contents?.hashCode() ?: 0
    override fun toString() = contents.toString()

    companion object {
        @JvmStatic fun valueOf(value: Long) = Value(value)
        @JvmStatic fun valueOf(value: Double) = Value(value)
        @JvmStatic fun valueOf(value: String) = Value(value)
        @JvmStatic fun valueOf(value: Boolean) = Value(value)
        @JvmStatic fun nullValue() = Value(null)
    }
}
