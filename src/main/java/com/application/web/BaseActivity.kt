/*
 * Tracks whether any Wi‑Fi or cellular network is up for an activity and reports each change to a
 * subclass. onCreate registers a system network callback that adds and removes networks in a set
 * and passes the result to onNetworkCallback. onDestroy unregisters that callback, so the two must
 * run in that lifecycle order. isNetworkConnected is a separate one-off check of the active
 * network that subclasses can call at any time.
 */
package com.application.web

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback
    // The networks that the request matches and that are up: one can be lost while another stays.
    private val networks = HashSet<Network>()

    open override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The system calls these methods on its own thread, not the main thread, so
        // onNetworkCallback implementations must move any UI work themselves.
        networkCallback = object :ConnectivityManager.NetworkCallback(){
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                networks.add(network)
                onNetworkCallback(true)
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                networks.remove(network)
                // Disconnected is reported only when the set is empty: with Wi‑Fi and cellular
                // both up, losing Wi‑Fi leaves cellular in the set and reports true.
                onNetworkCallback(networks.isNotEmpty())
            }
        }
        var connectivityManager = getConnectivityManager()
        var networkRequest = getNetworkRequest()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback )
    }

    open override fun onDestroy() {
        super.onDestroy()
        var connectivityManager = getConnectivityManager()
        // Relies on the callback created in onCreate; reading the lateinit field throws if
        // onCreate never ran.
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    abstract fun onNetworkCallback(isConnect: Boolean)

    fun getConnectivityManager(): ConnectivityManager {
        return getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    /**
     * Adding two transport types makes the request match a network that has either of them, not
     * only networks that have both.
     */
    private fun getNetworkRequest(): NetworkRequest{
        return NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
    }

    open fun isNetworkConnected(ctx: Context): Boolean {
        var connectivityManager =
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23 the capabilities of the active network are checked; older releases use the
        // type of the active NetworkInfo. Either way Ethernet counts here, although the registered
        // request covers only Wi‑Fi and cellular.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            return when {
                capabilities!=null ->
                    (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                else -> false

            }
        } else {
            val activeNetwork = connectivityManager.activeNetworkInfo
            if (activeNetwork != null)
                when (activeNetwork.type) {
                    ConnectivityManager.TYPE_MOBILE,      //Has Mobile Data Connection
                    ConnectivityManager.TYPE_WIFI,        //Has Wifi Connection
                    ConnectivityManager.TYPE_ETHERNET,    // for check internet over Ethernet
                    -> return true
                }

            return false
        }
    }
}
