/*
 * Drives the library end to end on Robolectric and prints each result instead of asserting. It
 * first routes the local TestServer with an OTA manifest, a bundle, a remote-config answer and a
 * fake APK. It then fakes version 1.0.0, a registered MainActivity and a validated Wi-Fi network.
 * Next it runs the native launch sequence: API and OTA domain checks, pointing OTA updates at the
 * OTA domain just chosen, downloading the update and starting MainActivity. Last, it calls the
 * same features through an ExpoHost as JavaScript would, including a network-state subscription
 * and both ForceUpdate actions.
 */
package expo.modules.nextapp

import android.app.Activity
import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.TextView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import expo.modules.kotlin.ExpoHost
import expo.modules.nextapp.backupDomain.BackupDomainManager
import expo.modules.nextapp.forceUpdate.ForceUpdateActivity
import expo.modules.nextapp.launch.ActivityLauncher
import expo.modules.nextapp.updates.OTAUpdate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The example: an app of version 1.0.0 that loads the library as an Expo app would, on
 * Robolectric's Android, with its servers on 127.0.0.2:8765. No test: it prints what each call
 * gives back. Run with `mvn -q test -Pexample`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    private val base = "http://127.0.0.2:8765"
    private val app = TestServer.app

    /**
     * Calls that return Unit print "done", so steps without a value still show up in the output.
     */
    private fun show(call: String, result: Any?) = println("$call -> ${if (result == Unit) "done" else result}")

    @Test
    fun start() = runBlocking {
        // updateAsync reads the id and the launchAsset URL from this manifest and then fetches the
        // bundle from that URL.
        val manifest = JSONObject().put("id", "update-1").put("launchAsset", JSONObject().put("url", "$base/bundle.js"))
        TestServer.reset(
            "/api" to "api ok", "/ota" to manifest, "/bundle.js" to "console.log('update 1')",
            "/firebase" to JSONObject().put("welcome", "hello"), "/app_v2.0.0.apk" to ByteArray(64_000)
        )
        // Remote config takes its endpoint from this system property, so its fetch goes to the
        // local "/firebase" route.
        System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, "$base/firebase")
        // With 1.0.0 installed, the app_v2.0.0 APK in the loop below is a newer major version;
        // ForceUpdateTest shows that case being downloaded.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0.0"
        // startMainActivity only starts an activity that the package manager knows, as HostTest
        // checks, so one is registered first.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, "${app.packageName}.MainActivity"))
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        // Wi-Fi with INTERNET and VALIDATED is the network that NetworkTest reports as status 2,
        // INTERNET_AVAILABLE.
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)

        // The app's own launch code.
        BackupDomainManager.checkApiDomain(app)
        show("BackupDomainManager.checkApiDomain", BackupDomainManager.getApiDomain(app))
        BackupDomainManager.checkOTADomain(app)
        // This must run after checkOTADomain has picked a domain; the `!!` throws if none was
        // chosen.
        val otaDomain = BackupDomainManager.getOTADomain(app).primary!!
        show("BackupDomainManager.checkOTADomain", BackupDomainManager.getOTADomain(app))
        // The override set here is what the following updateAsync downloads from.
        OTAUpdate.updatesOTAConfiguration(app, otaDomain)
        show("OTAUpdate.updatesOTAConfiguration($otaDomain)", OTAUpdate.getUpdatesOTAConfiguration(app))
        show("OTAUpdate.updateAsync", OTAUpdate.updateAsync(app))
        show("ActivityLauncher.startMainActivity", ActivityLauncher.startMainActivity(app))
        // nextStartedActivity takes the intent that startMainActivity queued, which is the
        // MainActivity registered above.
        show("  started", shadowOf(app).nextStartedActivity.component!!.className)

        // JavaScript, through the Expo host.
        val current = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = ExpoHost(app, current)
        show("Expo host loaded", host.modules.keys)
        // The number is passed as a Double, the type a JavaScript number arrives as.
        show("BackupDomainModule.init(60)", host.call("BackupDomainModule", "init", 60.0))
        show("BackupDomainModule.refresh()", host.call("BackupDomainModule", "refresh"))
        show("BackupDomainModule.getApiDomain()", host.call("BackupDomainModule", "getApiDomain"))
        show("BackupDomainModule.getOtaDomain()", host.call("BackupDomainModule", "getOtaDomain"))
        val urls = listOf("$base/api")
        show("NetworkUtil.setCustomValidationUrls($urls)", host.call("NetworkUtil", "setCustomValidationUrls", urls))
        show("NetworkUtil.getNetworkStatus()", host.call("NetworkUtil", "getNetworkStatus"))
        val events = mutableListOf<Map<String, Any?>?>()
        // Observing registers the network callbacks that the next line fires; NetworkTest shows
        // they are removed again on stopObserving.
        host.startObserving("NetworkUtil", "onNetworkStateChange") { events += it }
        // The shadow ConnectivityManager never calls callbacks itself, so onAvailable is invoked
        // by hand on each registered one.
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        // The event arrives asynchronously; until runs the main looper for up to ten seconds while
        // waiting for it.
        TestServer.until { events.isNotEmpty() }
        show("NetworkUtil event onNetworkStateChange", events.first())
        host.stopObserving("NetworkUtil", "onNetworkStateChange")

        // "start" gets the APK URL, while "hasNewVersion" takes no arguments.
        for ((function, args) in listOf("start" to arrayOf("$base/app_v2.0.0.apk"), "hasNewVersion" to arrayOf())) {
            host.call("ForceUpdate", function, *args)
            // The screen is built from the intent that the module started from the current
            // activity.
            val screen = Robolectric.buildActivity(ForceUpdateActivity::class.java, shadowOf(current).nextStartedActivity).setup().get()
            val message = screen.findViewById<TextView>(R.id.force_update_message)!!
            // For "start", this waits until the download has finished and the install message is
            // shown; "hasNewVersion" sets its text in onCreate, so it needs no wait.
            TestServer.until { function != "start" || message.text.startsWith("Installing") }
            show("ForceUpdate.$function(${args.joinToString()})", "screen shows \"${message.text}\"")
        }
        host.destroy()
    }
}
