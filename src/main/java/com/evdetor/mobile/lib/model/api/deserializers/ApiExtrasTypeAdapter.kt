/*
 * Converts the extras payload between a JSON array of tagged entries and an ApiExtras map keyed
 * first by model type, then by id. The companion's mappings table ties each wire type name to a
 * model Type, and backwards inverts it for writing. The factory hands Gson this adapter for any
 * ApiExtras type. readEntry parses one array element at a time, and write emits the same three-key
 * shape, so written output reads back through read.
 */
package com.evdetor.mobile.lib.model.api.deserializers

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.evdetor.mobile.lib.model.Gear
import com.evdetor.mobile.lib.model.Photo
import com.evdetor.mobile.lib.model.Segment
import com.evdetor.mobile.lib.model.api.ApiExtras
import com.evdetor.mobile.lib.model.experiences.AppCodeUse
import com.evdetor.mobile.lib.model.experiences.ExperienceClub
import com.evdetor.mobile.lib.model.experiences.ExperiencePackage
import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.lib.model.troutes.Ambassador
import com.evdetor.mobile.lib.model.troutes.AmbassadorRoute
import com.evdetor.mobile.lib.model.troutes.Route
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteSegmentMatch
import com.evdetor.mobile.lib.model.users.RWUser
import logging.Logger2
import java.lang.reflect.Type

class ApiExtrasTypeAdapter(private val gson: Gson) : TypeAdapter<ApiExtras>() {
	companion object {
		// maps the type names used in the extras payload to their model types
		val mappings: HashMap<String, Type> = hashMapOf(
				"experience_package" to object : TypeToken<ExperiencePackage>() {}.type,
				"user" to object : TypeToken<RWUser>() {}.type,
				"app_code_use" to object : TypeToken<AppCodeUse>() {}.type,
				"club" to object : TypeToken<ExperienceClub>() {}.type,
				"segment" to object : TypeToken<Segment>() {}.type,
				"segment_match" to object : TypeToken<TrouteSegmentMatch>() {}.type,
				"ambassador" to object : TypeToken<Ambassador>() {}.type,
				"ambassador_route" to object : TypeToken<AmbassadorRoute>() {}.type,
				"photo" to object : TypeToken<Photo>() {}.type,
				"point_of_interest" to object : TypeToken<POI>() {}.type,
				"route" to object : TypeToken<Route>() {}.type,
				"trip" to object : TypeToken<Troute>() {}.type,
				"gear" to object : TypeToken<Gear>() {}.type)

		/**
		 * Inverse of mappings, captured once when the companion initializes; every mapped Type is
		 * distinct, so each Type gets exactly one name.
		 */
		private val backwards = mappings.entries.map { (k, v) -> Pair(v, k) }.toMap()

		val factory = object : TypeAdapterFactory {
			@Suppress("UNCHECKED_CAST")
			override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
				// Returning null lets Gson fall back to its other factories for types that are not
				// ApiExtras.
				if (!ApiExtras::class.java.isAssignableFrom(type.rawType)) {
					return null
				}

				return ApiExtrasTypeAdapter(gson) as TypeAdapter<T>
			}
		}
	}

	/**
	 * Each entry must list its keys in exactly this order: "type", "id", then a key equal to the
	 * type name holding the payload, e.g. {"type":"photo","id":"12","photo":{...}} lands in
	 * map[Photo]["12"]; a repeated id for the same type overwrites the earlier value.
	 */
	private fun readEntry(reader: JsonReader, map: HashMap<Type, HashMap<String, Any>>) {
		reader.beginObject()
		var name = reader.nextName()
		if(name != "type") {
			throw IllegalStateException("Incorrect V3 Extras ordering")
		}

		val typeName = reader.nextString()
		name = reader.nextName()
		if(name != "id") {
			throw IllegalStateException("Incorrect V3 Extras ordering")
		}
		val id = reader.nextString()

		val type = mappings[typeName]
		if(type != null) {
			name = reader.nextName()
			if (name != typeName) {
				throw IllegalStateException("Incorrect V3 Extras ordering")
			}

			val value: Any = gson.fromJson(reader, type)
			val innerMap = map.getOrPut(type) { HashMap(2) }
			innerMap[id] = value
		} else {
			// For an unmapped type the third key is only logged and its value skipped, so the
			// entry is dropped without failing the read.
			Logger2.info("Unknown Type: %s, Skipping", reader.nextName())
			reader.skipValue()
		}

		// Fails if the entry has any key after the payload.
		reader.endObject()
	}

	override fun read(jr: JsonReader): ApiExtras {
		val map = HashMap<Type, HashMap<String, Any>>(2)
		// A JSON null extras field yields an empty ApiExtras instead of failing.
		if (jr.peek() == JsonToken.NULL) {
			jr.nextNull()
			return ApiExtras(map)
		}
		jr.beginArray()
		while (jr.hasNext()) {
			readEntry(jr, map)
		}
		jr.endArray()

		return ApiExtras(map)
	}

	override fun write(out: JsonWriter, value: ApiExtras) {
		out.beginArray()
		for ((type, tmap) in value.extras) {
			val typeName = backwards[type]
			for ((id, value) in tmap) {
				out.beginObject()
				out.name("type").value(typeName)
				out.name("id").value(id)
				out.name(typeName)
				gson.toJson(value, type, out)
				out.endObject()
			}
		}
		out.endArray()
	}
}
