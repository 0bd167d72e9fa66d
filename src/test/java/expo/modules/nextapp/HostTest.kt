/*
 * Checks that ExpoHost registers exactly the six module names, and that a host with no context
 * throws ReactContextLost when called. It also checks that ActivityLauncher starts MainActivity
 * only once the package manager knows it, in a new task with the launch fade-out exit animation.
 */
package expo.modules.nextapp

import android.content.ComponentName
import android.content.Intent
import expo.modules.kotlin.ExpoHost
import expo.modules.kotlin.exception.Exceptions
import expo.modules.nextapp.launch.ActivityLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostTest {
    @Test
    fun hostLoadsEveryModuleByItsName() {
        val host = ExpoHost(TestServer.app)
        val names = listOf("BackupDomainModule", "CrashHandle", "ForceUpdate", "NetworkUtil", "UpdateService", "CustomOTAUpdate")
        // Comparing as sets requires exactly these six names, in any order.
        assertEquals(names.toSet(), host.modules.keys)
        assertThrows(Exceptions.ReactContextLost::class.java) {
            // A call on a host built with a null context fails with ReactContextLost.
            ExpoHost(null).call("NetworkUtil", "getNetworkStatus")
        }
    }

    @Test
    fun startMainActivityStartsItOnlyWhenItExists() {
        val app = TestServer.app
        // Before MainActivity is registered it returns false and starts nothing.
        assertFalse(ActivityLauncher.startMainActivity(app))
        assertNull(shadowOf(app).nextStartedActivity)

        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, "${app.packageName}.MainActivity"))
        assertTrue(ActivityLauncher.startMainActivity(app))
        val started = shadowOf(app).nextStartedActivityForResult
        assertEquals("expo.modules.nextapp.MainActivity", started.intent.component!!.className)
        // FLAG_ACTIVITY_NEW_TASK is needed because the launch comes from the application context,
        // not from an activity.
        assertTrue(started.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The exit animation travels in the start options bundle under its platform key.
        assertEquals(R.anim.launch_fade_out, started.options.getInt("android:activity.animExitRes"))
    }
}
