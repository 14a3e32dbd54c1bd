package app.storage

import kotlinx.serialization.json.Json

/**
 * One shared Json instance, built once and reused by every caller.
 */
object JsonHolder {
    private val jsonInstance = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    val json: Json get() = jsonInstance
}
