/*
 * Keeps a per-troute key-value map stored as a JSON string through TrouteDao, and exposes typed
 * handles for known keys. The map is parsed once at construction, from the given JSON or else from
 * TrouteDao.getMetadata. On a real change, each Item marks the map dirty and calls persist, which
 * serializes the whole map back into rawJson and writes it to the database unless readonly is set.
 * batch holds back writes so several changes end in one write, and turning readonly off flushes
 * any change held back while it was on.
 */
package com.evdetor.mobile.lib.model.troutes

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evdetor.mobile.lib.model.api.RWGson
import app.database.TrouteDao
import logging.Logger2
import java.lang.reflect.Type

class TrouteMetadata(
    val trouteLId: TrouteLocalId,
    rawJson: String? = null,
) {
    companion object {
        // Be very careful with this signature
        private val mapTypeToken: Type =
            object : TypeToken<Map<String, Any>>() {}.type

        /**
         * Metadata for the troute whose id TrouteDao.latestTripId gives, or null when it
         * returns none.
         */
        val current: TrouteMetadata? get() = TrouteDao.latestTripId?.let { TrouteMetadata(it) }
    }

    private val gson: Gson by lazy { RWGson.gson }

    /**
     * While true, persist does nothing; it is set only for the span of a batch call.
     */
    private var batch: Boolean = false
    /**
     * Set by onChange and cleared only after a database write, so a change made while readonly
     * stays pending.
     */
    private var dirty: Boolean = false

    /**
     * While true, persist still refreshes rawJson but skips the database write and leaves dirty
     * set.
     */
    var readonly: Boolean = false
        set(value) {
            field = value
            // Could persist if readonly was set to false
            if (!readonly) {
                // The setter checks the new value here, so the flush happens only when readonly is
                // being turned off.
                persist()
            }
        }

    // Loaded from the database when not given.
    var rawJson: String? = rawJson ?: TrouteDao.getMetadata(trouteLId)
        /**
         * Only persist replaces it, so it holds the last serialized map even when the write was
         * skipped.
         */
        private set

    /**
     * Gson parses the JSON object into this map, with JSON numbers arriving as Double, which
     * IntItem.fromRaw accepts through Number. Null JSON starts an empty, insertion-ordered map.
     */
    private val metadata: MutableMap<String, Any> =
        this.rawJson?.let { gson.fromJson<Map<String, Any>>(it, mapTypeToken)?.toMutableMap() }
            ?: LinkedHashMap()

    private fun onChange() {
        dirty = true
        persist()
    }

    private fun persist() {
        // Example: inside batch, two setters each set dirty but stop here, and the persist call at
        // the end of batch writes once.
        if (!batch && dirty) {
            val rawJson = gson.toJson(metadata).also {
                this.rawJson = it
            }

            if (!readonly) {
                TrouteDao.updateMetadata(trouteLId, rawJson)
                dirty = false
            }
        }
    }

    /**
     * Nesting is not counted: an inner batch resets the flag to false and writes when it ends.
     */
    fun batch(func: (TrouteMetadata) -> Unit) {
        batch = true
        func(this)
        batch = false
        persist()
    }

    val reroutes = StringListItem("reroutes")
    val bleDevices = StringListItem("bleDevices")
    val pushApps = StringListItem("push_applications")
    val deviceType = StringItem("device_type")
    val autoSave = StringItem("automatic_save")
    val userSummary = StringItem("user_summary")
    val didLiveLog = StringItem("didLiveLog")
    val navId = StringItem("navId")
    val recoveredOrphanTrip = StringItem("android_recovered_issue_4172")

    // keys used by TrouteUploadInfo for edited troute data.
    val originalDescription = StringItem("com.evdetor.mobile.metadata.ORIG_DESCRIPTION")
    val updatedDescription = StringItem("com.evdetor.mobile.metadata.DESCRIPTION")
    val updatedTitle = StringItem("com.evdetor.mobile.metadata.TITLE")
    val updatedGearId = StringItem("com.evdetor.mobile.metadata.GEAR_ID")
    val updatedVisibility = IntItem("com.evdetor.mobile.metadata.VISIBILITY")

    /**
     * Runs in one batch, so it makes at most one write, and none when none of the five keys were
     * present.
     */
    fun clearUpdatedFields() = batch {
        originalDescription.remove()
        updatedTitle.remove()
        updatedGearId.remove()
        updatedVisibility.remove()
        updatedDescription.remove()
    }

    /**
     * A typed view of one key in the shared map; subclasses only decide how a raw parsed value is
     * read back.
     */
    abstract inner class Item<T> protected constructor(val key: String) {
        fun remove() {
            if (metadata.containsKey(key)) {
                metadata.remove(key)
                onChange()
            }
        }

        var value: T?
                get() = fromRaw(metadata.get(key))
                set(o) {
                    // Null is ignored with a warning rather than removing the key; remove does
                    // that.
                    if (o != null) {
                        // Compared with the raw stored value, so setting an equal value causes no
                        // write.
                        if (o == metadata.get(key)) {
                            // No change
                            return
                        } else {
                            metadata.set(key, o)
                            onChange()
                        }
                    } else {
                        Logger2.warn("value.set: ignoring null value")
                    }
                }

        protected abstract fun fromRaw(raw: Any?): T?
    }

    inner class StringItem(key: String) : Item<String>(key) {
        override fun fromRaw(raw: Any?): String? {
            return if (raw != null) {
                raw.toString()
            } else {
                null
            }
        }
    }

    inner class IntItem(key: String) : Item<Int>(key) {
        override fun fromRaw(raw: Any?): Int? {
            // Example: Gson's 2.0 becomes 2, and the string "3" is parsed to 3; any other type
            // gives null.
            return if (raw is Number) {
                raw.toInt()
            } else {
                (raw as? String)?.toInt()
            }
        }
    }

    inner class StringListItem(key: String) : Item<List<String>>(key) {
        override fun fromRaw(raw: Any?): List<String>? {
            // Accepts a List whose first element, if any, is a String
            if (raw is List<*>) {
                // Casting an empty list to List<String> makes the compiler happy
                val first = raw.firstOrNull()
                // Only the first element is checked, so a list like ["a", 1] still passes.
                if (first == null || first is String?) {
                    return raw as List<String>
                }
            }
            return null
        }

        /**
         * Example: ["a"] plus "a" stays ["a"] with no write, while ["a"] plus "b" gives ["a",
         * "b"].
         */
        fun setAdd(item: String) {
            val prev = value

            if (prev == null || !prev.contains(item)) {
                // append to the existing list, or start a new one with the item
                value = prev?.plus(item) ?: listOf(item)
            }
        }
    }
}
