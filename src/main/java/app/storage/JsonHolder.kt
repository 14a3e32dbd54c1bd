package app.storage

import kotlinx.serialization.json.Json

/**
 * One shared Json instance, built once and reused by every caller.
 */
object JsonHolder {
    private val jsonInstance = Json {
        e(true)
        f(true)
        d(true)
    }

    fun getJson(): Json = jsonInstance
}
