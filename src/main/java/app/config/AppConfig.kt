/*
 * Keeps a base URL holder and one lazily created HttpClient that every getClient call returns.
 */
package app.config

import io.ktor.client.HttpClient
import app.track.Holder

class AppConfig {
    companion object {
        val baseUrl: Holder<String> = Holder("https://routes.example/")

        private val sharedClient by lazy {
            HttpClient()
        }

        fun getClient(): HttpClient {
            return sharedClient
        }
    }
}
