/*
 * Reports the device's connectivity through Android's ConnectivityManager and can also probe a
 * list of URLs to confirm that a chosen host answers. getNetworkStatus reads the active network's
 * capabilities (internet, validated, transport, metered) on the IO dispatcher and builds a
 * NetworkState. It runs the URL probe only when the network has internet capability and custom
 * URLs are set. checkNetworkAvailable reduces that state to a boolean. Listeners register a
 * default-network callback that recomputes the whole status on each event, and are tracked so they
 * can be removed one at a time or all together.
 */
package expo.modules.nextapp.launch.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import expo.modules.nextapp.launch.model.NetworkDetails
import expo.modules.nextapp.launch.model.NetworkState
import expo.modules.nextapp.launch.model.NetworkStatus
import expo.modules.nextapp.launch.model.NetworkType
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

class DeviceNetworkInformation(
    private val context: Context,
    private var customValidationUrls: List<String>? = null
) {
    /**
     * Holds a wrapper only for callbacks whose registration succeeded, so
     * removeAllNetworkListeners unregisters exactly those.
     */
    private val registeredCallbacks = mutableListOf<NetworkListenerWrapper>()

    fun setCustomValidationUrls(validationUrls: List<String>) {
        customValidationUrls = validationUrls
    }

    /**
     * An empty list counts the same as null, so passing an empty list to setCustomValidationUrls
     * turns the URL probe off.
     */
    fun hasCustomValidation(): Boolean = !customValidationUrls.isNullOrEmpty()
    fun hasNetworkConnection(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        // INTERNET only says the network claims to offer internet access. Null capabilities, for
        // example with no active network, give false.
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
    private fun hasSystemValidation(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        // VALIDATED is set once the system's own connectivity check has passed, which is a
        // stronger test than the INTERNET capability.
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    }
    fun getNetworkType(): NetworkType {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        // The first matching transport wins, so a network that reports both Wi-Fi and cellular is
        // returned as WIFI. Null capabilities fall through to UNKNOWN.
        return when {
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> NetworkType.WIFI
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> NetworkType.CELLULAR
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> NetworkType.ETHERNET
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) == true -> NetworkType.BLUETOOTH
            else -> NetworkType.UNKNOWN
        }
    }

    fun getNetworkDetails(): NetworkDetails? {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)

        // Returns null when no capabilities are available. Any network without NOT_METERED, such
        // as a typical cellular link, is marked expensive.
        return capabilities?.let { caps ->
            NetworkDetails(
                isConnectionExpensive = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            )
        }
    }

    suspend fun getNetworkStatus(): NetworkState = withContext(Dispatchers.IO) {
        val isConnected = hasNetworkConnection()
        val networkType = getNetworkType()
        val networkDetails = getNetworkDetails()

        // When the network is disconnected, the URL probe is skipped and the system check is not
        // consulted.
        if (!isConnected) {
            return@withContext NetworkState(
                status = NetworkStatus.NO_CONNECTION,
                networkType = networkType,
                isConnected = false,
                isInternetReachable = false,
                details = networkDetails,
            )
        }

        val hasSystemInternet = hasSystemValidation()
        // Null means the probe was not run, while false means it ran and no URL answered with a
        // 2xx status.
        val isTargetHostReachable =  if (customValidationUrls.isNullOrEmpty()) null else canAccessTargetHost(customValidationUrls!!)

        // The status depends only on system validation. The custom probe result is exposed only
        // through isTargetHostReachable.
        val status = if (hasSystemInternet) {
            NetworkStatus.INTERNET_AVAILABLE
        } else {
            NetworkStatus.CONNECTED_BUT_NO_INTERNET
        }

        NetworkState(
            status = status,
            networkType = networkType,
            isConnected = isConnected,
            isInternetReachable = hasSystemInternet,
            isTargetHostReachable = isTargetHostReachable,
            details = networkDetails
        )
    }

    suspend fun checkNetworkAvailable() : Boolean {
        val networkState = getNetworkStatus()
        // Both flags are needed, because a connected network may still lack system validation.
        val hasInternetConnection = networkState.isConnected && networkState.isInternetReachable

        // if custom validation is set, it is checked otherwise normal validation
        if (hasCustomValidation()) {
            // Comparing with true also rejects a null probe result. Example: a validated network
            // where every URL fails gives true && false, which is false.
            return hasInternetConnection && networkState.isTargetHostReachable == true
        }

        return hasInternetConnection
    }


    /**
     * If registering throws, the callback is not tracked and null is returned, so the caller has
     * nothing to remove.
     */
    fun addNetworkListener(callback: (NetworkState) -> Unit): NetworkListenerWrapper? {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager

        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                // iniate async update
                CoroutineScope(Dispatchers.Main).launch {
                    callback(getNetworkStatus())
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                // iniate async update
                CoroutineScope(Dispatchers.Main).launch {
                    callback(getNetworkStatus())
                }
            }

            // Fires for changes such as a network becoming validated, so status updates can arrive
            // several times for one network.
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                // iniate async update
                CoroutineScope(Dispatchers.Main).launch {
                    callback(getNetworkStatus())
                }
            }
        }

        return try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            val callbackWrapper = NetworkListenerWrapper(connectivityManager, networkCallback)
            registeredCallbacks.add(callbackWrapper)
            callbackWrapper
        } catch (e: Exception) {
            null
        }
    }

    fun removeNetworkListener(listenerWrapper: NetworkListenerWrapper) {
        // unregister swallows its own errors, so the wrapper is removed from the list even if the
        // system no longer knows the callback.
        listenerWrapper.unregister()
        registeredCallbacks.remove(listenerWrapper)
    }

    fun removeAllNetworkListeners() {
        registeredCallbacks.forEach { it.unregister() }
        registeredCallbacks.clear()
    }

    /**
     * base on list of urls provided in testUrls checks if target host is reachable.
     * if any URL is reached, it means the host is reachable.
     */
    private suspend fun canAccessTargetHost(
        testUrls: List<String>,
        connectTimeout: Int = TIMEOUT_CONNECT,
        readTimeout: Int = TIMEOUT_READ
    ): Boolean {

        // The whole probe is capped at TOTAL_TIMEOUT milliseconds. If the cap is reached, the null
        // result becomes false.
        return withTimeoutOrNull(TOTAL_TIMEOUT) {
            coroutineScope {
                // Completes once: with true from the first URL that answers, or with false from
                // the watchdog after every probe has ended.
                val result = CompletableDeferred<Boolean>()

                val jobs = testUrls.map { url ->
                    launch(Dispatchers.IO) {
                        try {
                            val isReachable = testUrlConnection(url, connectTimeout, readTimeout)
                            // complete ignores later calls, so two URLs succeeding together still
                            // yield a single true.
                            if (isReachable && !result.isCompleted) {
                                result.complete(true)
                            }
                        } catch (e: Exception) {
                            // Ignorieren und weitermachen
                        }
                    }
                }

                // Starte einen Watchdog, der prüft, ob alle gescheitert sind
                launch {
                    // joinAll returns at once for an empty job list, so an empty URL list resolves
                    // to false.
                    jobs.joinAll()
                    if (!result.isCompleted) {
                        result.complete(false)
                    }
                }

                val canAccess = result.await()
                // Cancels the remaining probes once an answer is known, so coroutineScope does not
                // wait for them.
                jobs.forEach { it.cancel() }
                canAccess
            }
        } ?: false
    }

    private suspend fun testUrlConnection(
        urlString: String,
        connectTimeout: Int,
        readTimeout: Int,
    ): Boolean {
        // Sends a HEAD request and counts only a final 2xx response, after redirects, as
        // reachable. Malformed URLs, timeouts and I/O errors all return false.
        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                val url = URL(urlString)
                connection = url.openConnection() as HttpURLConnection

                connection.apply {
                    this.connectTimeout = connectTimeout
                    this.readTimeout = readTimeout
                    requestMethod = "HEAD"
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "Android-NetworkChecker")
                    setRequestProperty("Cache-Control", "no-cache")
                }

                val responseCode = connection.responseCode

                responseCode in 200..299
            } catch (e: Exception) {
                false
            } finally {
                // Runs on both success and failure, so every opened connection is released.
                connection?.disconnect()
            }
        }
    }

    /**
     * The timeouts are in milliseconds. One URL's connect plus read can take up to 3000 ms, which
     * stays under the 3500 ms total.
     */
    companion object {
        private const val TIMEOUT_CONNECT = 1500
        private const val TIMEOUT_READ = 1500
        private const val TOTAL_TIMEOUT = 3500L

    }

    /**
     * Because it is a data class, equality compares the manager and callback, so
     * registeredCallbacks.remove matches a wrapper by value.
     */
    data class NetworkListenerWrapper(
        private val connectivityManager: ConnectivityManager,
        private val callback: ConnectivityManager.NetworkCallback
    ) {
        fun unregister() {
            try {
                // Errors such as unregistering a callback that is already gone are swallowed, so
                // calling unregister twice does no harm.
                connectivityManager.unregisterNetworkCallback(callback)
            } catch (e: Exception) {
                // Callback bereits abgemeldet
            }
        }
    }
}
