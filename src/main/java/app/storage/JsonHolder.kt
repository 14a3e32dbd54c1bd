/*
 * Shares one Json configuration that writes default values, skips unknown keys and accepts lenient
 * input.
 */
package app.storage

import kotlinx.serialization.json.Json

object JsonHolder {
    private val jsonInstance = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        isLenient = true
    }

    val json: Json get() = jsonInstance
}
