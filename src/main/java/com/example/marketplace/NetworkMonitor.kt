package com.example.marketplace

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Whether the device has a network, now and as it changes.
 */
class NetworkMonitor(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Any active network counts, whether or not it actually reaches the internet.
     */
    val isCurrentlyConnected: Boolean
        get() = connectivityManager.activeNetwork != null

    /**
     * Gives the current value first, then each change; the callback is registered only while the
     * flow is collected.
     */
    val isConnected: Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            // A switch between networks can report onLost and then onAvailable, so the value may
            // briefly read false.
            override fun onLost(network: Network) {
                trySend(false)
            }
        }
        // The current state is sent before registering, so a collector gets a value at once;
        // distinctUntilChanged drops a repeat when onAvailable reports the same thing.
        trySend(isCurrentlyConnected)
        connectivityManager.registerDefaultNetworkCallback(callback)
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}
