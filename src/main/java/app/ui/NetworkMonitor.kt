/*
 * Tracks the networks that match a set of capability and transport filters. The tracked set is
 * seeded from networks already up and then updated by system callbacks. Size changes are logged,
 * and queued callbacks run when the first network appears. One lazily created monitor holds two
 * such trackers: internet over any transport, and Wi-Fi.
 */
package app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.evdetor.mobile.RWApp
import logging.Logger2

class NetworkMonitor private constructor() {
    /**
     * waiters run, and are then cleared, only when the set goes from empty to non-empty. A waiter
     * added while networks exist stays queued until the set empties and fills again.
     */
    class NetworkState(private val name: String, capabilities: List<Int>, transportTypes: List<Int>) {
        private val networks = mutableSetOf<Network>()
        val waiters = mutableListOf<() -> Unit>()

        private val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                addNetwork(network)
            }

            // The network is dropped as soon as it starts to go, before onLost arrives; the later
            // removal changes nothing.
            override fun onLosing(network: Network, maxMsToLive: Int) {
                removeNetwork(network)
            }

            override fun onLost(network: Network) {
                removeNetwork(network)
            }
        }

        /**
         * Because networks is a set, adding the same network twice or removing one that is absent
         * leaves the size unchanged, so nothing is logged. For example, a first Wi-Fi network logs
         * "net: wifi 0 -> 1: now available".
         */
        private fun notifyChange(f: () -> Unit) {
            val before = networks.size
            f()
            val after = networks.size

            if (before != after) {
                val maybeAvailable = when {
                    before == 0 && after != 0 -> ": now available"
                    before != 0 && after == 0 -> ": now unavailable"
                    else -> ""
                }

                Logger2.log("net: $name $before -> $after$maybeAvailable")
            }
        }

        private fun addNetwork(network: Network) {
            // This is read before the add, because afterwards hasNetworks is already true.
            val hadNetworksBefore = hasNetworks
            notifyChange {
                networks.add(network)
                // Run the queued callbacks once the first network shows up
                if (!hadNetworksBefore && hasNetworks) {
                    waiters.forEach { it() }
                    waiters.clear()
                }
            }
        }

        private fun removeNetwork(network: Network) {
            notifyChange {
                networks.remove(network)
            }
        }

        val hasNetworks: Boolean get() = networks.isNotEmpty()

        val activeNetwork: Network? get() = networks.firstOrNull()

        init {
            // Add any currently available networks
            val cm = RWApp.getApp().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A network that is already up is kept only if it has every listed capability and
            // transport. If the callback later reports it through onAvailable, the set drops the
            // duplicate.
            for (network in cm.allNetworks) {
                cm.getNetworkCapabilities(network)?.takeIf {
                    capabilities.all(it::hasCapability)
                            && transportTypes.all(it::hasTransport)
                }?.let {
                    addNetwork(network)
                }
            }

            NetworkRequest.Builder().apply {
                capabilities.forEach { addCapability(it) }
                transportTypes.forEach { addTransportType(it) }
            }.build().let {
                cm.registerNetworkCallback(it, callback)
            }
        }
    }

    /**
     * Both trackers require internet access and an unrestricted network; wifi also requires Wi-Fi
     * transport.
     */
    val internet = NetworkState("internet", capabilities, emptyList())

    val wifi = NetworkState("wifi", capabilities, listOf(
        NetworkCapabilities.TRANSPORT_WIFI
    ))

    companion object {
        private var instance: NetworkMonitor? = null

        private val capabilities = listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
        )

        // The first call creates the monitor and registers its callbacks; later calls return the
        // same monitor.
        fun getInstance(): NetworkMonitor {
            return instance ?: run {
                val instance = NetworkMonitor()
                this.instance = instance
                instance
            }
        }
    }
}
