// Stands in for the Mapbox Maps SDK (com.mapbox.maps): resource options, the tile store usage mode and
// the offline manager. No Mapbox server is reachable here, so style packs can't be loaded: every load
// answers an error.
package com.mapbox.maps

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.ExpectedFactory
import com.mapbox.common.Cancelable

enum class TileStoreUsageMode { DISABLED, READ_ONLY, READ_AND_UPDATE }

data class ResourceOptions(val accessToken: String, val tileStoreUsageMode: TileStoreUsageMode) {
    fun toBuilder() = Builder().accessToken(accessToken).tileStoreUsageMode(tileStoreUsageMode)

    class Builder {
        private var accessToken = ""
        private var tileStoreUsageMode = TileStoreUsageMode.READ_ONLY

        fun accessToken(token: String) = apply { accessToken = token }
        fun tileStoreUsageMode(mode: TileStoreUsageMode) = apply { tileStoreUsageMode = mode }
        fun build() = ResourceOptions(accessToken, tileStoreUsageMode)
    }
}

/** Holds the resource options every map and offline manager starts from. */
class ResourceOptionsManager private constructor(resourceOptions: ResourceOptions) {
    var resourceOptions: ResourceOptions = resourceOptions
        private set

    fun update(block: ResourceOptions.Builder.() -> Unit) {
        resourceOptions = resourceOptions.toBuilder().apply(block).build()
    }

    companion object {
        private var default: ResourceOptionsManager? = null

        @JvmStatic
        @JvmOverloads
        @Synchronized
        fun getDefault(context: Context, defaultToken: String? = null): ResourceOptionsManager {
            val manager = default ?: ResourceOptionsManager(ResourceOptions.Builder().accessToken(defaultToken ?: "").build())
                .also { default = it }
            if (defaultToken != null && manager.resourceOptions.accessToken != defaultToken) {
                manager.update { accessToken(defaultToken) }
            }
            return manager
        }
    }
}

class MapInitOptions {
    companion object {
        fun getDefaultResourceOptions(context: Context): ResourceOptions =
            ResourceOptionsManager.getDefault(context).resourceOptions
    }
}

class StylePackLoadOptions private constructor(val acceptExpired: Boolean) {
    class Builder {
        private var acceptExpired = false
        fun acceptExpired(accept: Boolean) = apply { acceptExpired = accept }
        fun build() = StylePackLoadOptions(acceptExpired)
    }
}

class StylePack(val styleURI: String)

enum class StylePackErrorType { CANCELED, DOES_NOT_EXIST, NOT_ENOUGH_SPACE, TILE_COUNT_EXCEEDED, RESOURCE_LIMIT_EXCEEDED, OTHER }

class StylePackError(val type: StylePackErrorType, val message: String)

fun interface StylePackCallback {
    fun run(result: Expected<StylePackError, StylePack>)
}

class OfflineManager(val resourceOptions: ResourceOptions) {
    /** Answers on the main thread; a style pack would come from Mapbox's servers, which aren't here. */
    fun loadStylePack(styleURI: String, options: StylePackLoadOptions, callback: StylePackCallback): Cancelable {
        var cancelled = false
        // Unlike the SDK's OfflineManager, this stub never downloads a style pack. It always posts
        // its error to run later on the main thread, not during this call, and never reports
        // progress. The error is CANCELED if the returned Cancelable ran before that posted block,
        // and OTHER otherwise.
        Handler(Looper.getMainLooper()).post {
            val error = if (cancelled) StylePackError(StylePackErrorType.CANCELED, "cancelled")
                else StylePackError(StylePackErrorType.OTHER, "No Mapbox service to load $styleURI from")
            callback.run(ExpectedFactory.createError(error))
        }
        return Cancelable { cancelled = true }
    }
}
