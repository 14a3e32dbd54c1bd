/*
 * Builds a Gson TypeAdapterFactory from a lambda. For any type assignable to the reified
 * AdapterType, it calls makeAdapter with the Gson instance, so the adapter can look up other
 * adapters. For every other type it returns null, and Gson moves on to its other factories.
 */
package com.evdetor.mobile.lib.model.api.deserializers

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken

inline fun <reified AdapterType> TypeAdapterFactoryWithGsonReference(crossinline makeAdapter: (Gson) -> TypeAdapter<AdapterType>): TypeAdapterFactory {
    return object : TypeAdapterFactory {
        override fun <T: Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
            if(!AdapterType::class.java.isAssignableFrom(type.rawType)) {
                return null
            }

            // The cast is unchecked because T is only known to be assignable to AdapterType.
            @Suppress("UNCHECKED_CAST")
            return makeAdapter(gson) as TypeAdapter<T>
        }
    }
}
