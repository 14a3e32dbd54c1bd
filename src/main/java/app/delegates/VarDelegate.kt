/*
 * Mutable property delegate that starts at initial and returns the last value set; initial itself
 * never changes.
 */
package app.delegates

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class VarDelegate<T>(val initial: T) : ReadWriteProperty<Any, T> {
	private var value = initial

	override fun getValue(thisRef: Any, property: KProperty<*>): T = value

	override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
		this.value = value
	}
}
