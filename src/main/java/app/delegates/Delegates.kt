/*
 * Builds a read-only delegate that always returns the value it was created with, ignoring owner
 * and property.
 */
package app.delegates

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <T : Any> delegateOf(value: T) = ReadOnlyProperty<Any, T> { thisRef, property -> getDelegateValue(value, thisRef, property) }

private fun <T> getDelegateValue(value: T, thisRef: Any, property: KProperty<*>): T = value
