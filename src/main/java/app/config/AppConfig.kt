package app.config

import app.cache.provider.ApiClient
import app.cache.provider.MapLayerManager
import app.track.Holder

class AppConfig {
    companion object {
        val baseUrl: Holder<String> = Holder("https://routes.example/")

        /**
         * Built on the first getClient call; every later call returns that same instance.
         */
        private val client by lazy {
            MapLayerManager.create()
        }

        fun getClient(): ApiClient {
            return client
        }
    }
}
