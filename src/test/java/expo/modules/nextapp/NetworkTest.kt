/*
 * Tests NetworkUtil through an ExpoHost over a shadow network that each test resets to validated
 * Wi-Fi. It checks the status map that getNetworkStatus builds, both for that network and with no
 * active default network. It also checks reachability through custom validation URLs, and that
 * state-change events register network callbacks only between startObserving and stopObserving.
 */
package expo.modules.nextapp

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import expo.modules.kotlin.ExpoHost
import expo.modules.nextapp.TestServer.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val manager = app.getSystemService(ConnectivityManager::class.java)!!
    /**
     * One host serves all the calls of a test, so URLs set with setCustomValidationUrls apply to
     * its later status calls.
     */
    private val host = ExpoHost(app)

    @Before
    fun validatedWifi() {
        TestServer.reset()
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The capabilities are attached to the shadow's active network, which is what the module
        // reads.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    @Suppress("UNCHECKED_CAST")
    private fun status() = host.call("NetworkUtil", "getNetworkStatus") as Map<String, Any?>

    @Test
    fun statusOfAValidatedWifiNetworkAndOfNone() {
        val state = status()
        // Validated Wi-Fi maps to status 2, named INTERNET_AVAILABLE.
        assertEquals(2, state["status"])
        assertEquals("INTERNET_AVAILABLE", state["statusName"])
        assertEquals("WiFi", state["networkTypeName"])
        assertEquals(true, state["isConnected"])
        assertEquals(true, state["isInternetReachable"])
        // isTargetHostReachable stays null until custom validation URLs have been set.
        assertEquals(null, state["isTargetHostReachable"])
        assertEquals(true, (state["details"] as Map<*, *>)["isConnectionExpensive"])

        // With the default network inactive, the status drops to 0 and isConnected turns false.
        shadowOf(manager).setDefaultNetworkActive(false)
        assertEquals(0, status()["status"])
        assertEquals(false, status()["isConnected"])
    }

    @Test
    fun customValidationUrlsDecideTargetHostReachability() {
        val urls = listOf("http://127.0.0.2:8765/missing", "http://127.0.0.2:8765/ping")
        host.call("NetworkUtil", "setCustomValidationUrls", urls)
        // /missing answers 404 and /ping isn't routed yet, so no URL counts as reachable.
        assertEquals(false, status()["isTargetHostReachable"])
        TestServer.route("/ping", "pong")
        // Once one of the listed URLs answers 200, the target host counts as reachable.
        assertEquals(true, status()["isTargetHostReachable"])
    }

    @Test
    fun stateChangesAreSentOnlyWhileObserved() {
        val events = mutableListOf<Map<String, Any?>?>()
        host.startObserving("NetworkUtil", "onNetworkStateChange") { events += it }
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        TestServer.until { events.isNotEmpty() }
        // The event carries the same status map as getNetworkStatus, here status 2.
        assertEquals(2, events.first()!!["status"])

        host.stopObserving("NetworkUtil", "onNetworkStateChange")
        // stopObserving unregisters every network callback it added.
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
    }
}
