/*
 * Holds decoded extras grouped first by Java type and then by string id, and reads one value back
 * by type and id, or all values stored under one type.
 */
package com.evdetor.mobile.lib.model.api

import java.lang.reflect.Type

class ApiExtras(val extras: HashMap<Type, HashMap<String, Any>>) {
    inline fun <reified T> get(id: String): T? {
        return this.extras[T::class.java]?.get(id) as T?
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(type: Type, id: String): T? {
        return this.extras[type]?.get(id) as T?
    }

    @Suppress("UNCHECKED_CAST")
    inline fun <reified T> getAll(): List<T>? {
        return this.extras[T::class.java]?.values?.toList() as? List<T>
    }
}
