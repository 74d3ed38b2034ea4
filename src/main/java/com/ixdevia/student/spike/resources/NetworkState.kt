/*
 * Tracks the device's default network as a Net in a process-wide StateFlow and hands it to
 * Compose. attach reads the current capabilities once, then registers a default-network callback
 * that updates the flow when capabilities change or the network is lost. Until attach has read the
 * real network, the flow reports WIFI. rememberNet attaches during composition and collects the
 * flow, so composables recompose when the network kind changes.
 */
package com.ixdevia.student.spike.resources

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Watches the active network and says whether it is cheap enough to download on:
 * unmetered is [Net.WIFI], metered is [Net.CELL], no internet is [Net.OFF].
 */
object NetworkState {
    /**
     * WIFI is also what remains if the ConnectivityManager cannot be obtained.
     */
    private val state = MutableStateFlow(Net.WIFI)
    /** Observable network kind. */
    val flow: StateFlow<Net> = state.asStateFlow()

    @Volatile private var forced: Net? = null
    fun overrideForTest(net: Net?) {}

    fun attach(context: Context) {
        if (attached) return
        synchronized(this) {
            if (attached) return
            // The flag is set before the lookup, so a failed lookup is never retried.
            attached = true
            val cm = runCatching {
                context.applicationContext.getSystemService(ConnectivityManager::class.java)
            }.getOrNull() ?: return
            // Failures while reading or watching the network are ignored.
            runCatching { state.value = kind(cm, cm.activeNetwork?.let(cm::getNetworkCapabilities)) }
            runCatching {
                cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                        if (forced == null) state.value = kind(cm, caps)
                    }
                    override fun onLost(network: Network) { if (forced == null) state.value = Net.OFF }
                })
            }
        }
    }

    @Volatile private var attached = false

    private fun kind(cm: ConnectivityManager, caps: NetworkCapabilities?): Net = when {
        caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> Net.OFF
        // Both checks must say unmetered: an unmetered capability on an active network reported as
        // metered still gives CELL.
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) && !cm.isActiveNetworkMetered -> Net.WIFI
        else -> Net.CELL
    }

    /**
     * A non-null forced value wins over the observed state, and the callbacks leave the state
     * alone while it is set.
     */
    val now: Net get() = forced ?: state.value
}

@Composable
fun rememberNet(): Net {
    val context = LocalContext.current
    // Attach to the process-scoped tracker during composition, once per context.
    remember(context) { NetworkState.attach(context); true }
    return NetworkState.flow.collectAsState().value
}
