/*
 * Reports whether an internet-capable network is present, for a caller that constructs the
 * watcher, calls start and later calls stop. The init block builds the request and looks up
 * ConnectivityManager. start registers this callback and at once publishes the current state from
 * NcdHlUtils.isNetworkConnected, so listeners get a value before any callback arrives. onAvailable
 * and onLost go through notifyAvailable and notifyUnavailable, which write Global.networkAvailable
 * before posting the event. onCapabilitiesChanged only updates Global.unmeteredNetwork.
 */
package app.hl.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import app.feed.NetworkAvailableEvent
import app.feed.NetworkConnectionLostEvent
import com.samsung.android.interactivelockscreen.Global
import org.greenrobot.eventbus.EventBus

/**
 * Listens for an internet-capable Wi-Fi or cellular network. It mirrors availability into
 * Global.networkAvailable and posts bus events on each change.
 */
class NetworkStatusWatcher(private val context: Context) : ConnectivityManager.NetworkCallback() {
    private val tag = "NCD.HL.NetworkStatusWatcher"
    private val connectivityManager: ConnectivityManager
    private val request: NetworkRequest

    private fun notifyAvailable() {
        Logger.log(tag, "onNetworkAvailable")
        Global.networkAvailable = true
        EventBus.getDefault().post(NetworkAvailableEvent())
    }

    private fun notifyUnavailable() {
        Logger.log(tag, "onNetworkUnavailable")
        Global.networkAvailable = false
        EventBus.getDefault().post(NetworkConnectionLostEvent())
    }

    override fun onAvailable(network: Network) {
        Logger.log(tag, "onAvailable")
        super.onAvailable(network)
        notifyAvailable()
    }

    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        super.onCapabilitiesChanged(network, networkCapabilities)
        // The NOT_METERED capability is stored in Global.unmeteredNetwork, and the log line labels it as
        // the unmetered state.
        Global.unmeteredNetwork = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        Logger.log(tag, "onCapabilitiesChanged - UnMetered Network: ${Global.unmeteredNetwork}")
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        notifyUnavailable()
    }

    fun start() {
        Logger.log(tag, "NetworkStatusWatcher::init")
        connectivityManager.registerNetworkCallback(request, this)
        // Registering delivers state only as callbacks arrive, so the present state is pushed
        // here; an early callback may post the same state again.
        if (NcdHlUtils.isNetworkConnected()) {
            notifyAvailable()
        } else {
            notifyUnavailable()
        }
    }

    /**
     * ConnectivityManager throws IllegalArgumentException for a callback that is not registered,
     * so this must follow start.
     */
    fun stop() {
        connectivityManager.unregisterNetworkCallback(this)
    }

    init {
        // A network matches when it has INTERNET and either of the two transports, since multiple
        // transport types are alternatives.
        request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    }
}
