/*
 * Tests ForceUpdateActivity through the ForceUpdate module as JavaScript calls it, with an app at
 * version 1.2.0 and the same APK bytes served as versions 2.0.0 and 1.5.0. The tests cover a
 * download and installer commit for a newer major version, finishing without a download for the
 * same major version, a failed download of a missing file, a timeout on a stalled server and the
 * new-version message.
 */
package expo.modules.nextapp

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.ProgressBar
import android.widget.TextView
import expo.modules.kotlin.ExpoHost
import expo.modules.nextapp.TestServer.app
import expo.modules.nextapp.forceUpdate.ForceUpdateActivity
import expo.modules.nextapp.forceUpdate.utils.DownloadUtils
import java.io.File
import java.net.SocketTimeoutException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ForceUpdateTest {
    /**
     * A repeating byte pattern 300000 bytes long makes a truncated or reordered file fail
     * assertArrayEquals.
     */
    private val apk = ByteArray(300_000) { it.toByte() }

    @Before
    fun appOfVersion1() {
        TestServer.reset("/app_v2.0.0.apk" to apk, "/app_v1.5.0.apk" to apk)
        // Against 1.2.0, 2.0.0 is a newer major version and 1.5.0 is the same major version.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.2.0"
    }

    /** Calls the module as JS would and opens the screen that it starts. */
    private fun screen(function: String, vararg args: Any?): ActivityController<ForceUpdateActivity> {
        // The module starts its screen from the host's current activity, so a real one is set up
        // first.
        val current = Robolectric.buildActivity(Activity::class.java).setup().get()
        ExpoHost(app, current).call("ForceUpdate", function, *args)
        val intent = shadowOf(current).nextStartedActivity
        val screen = Robolectric.buildActivity(ForceUpdateActivity::class.java, intent).setup()
        // Draining the started activities leaves only what the screen itself starts for later
        // peeks.
        while (shadowOf(app).nextStartedActivity != null) Unit
        return screen
    }

    private fun ForceUpdateActivity.message() = findViewById<TextView>(R.id.force_update_message)!!.text.toString()

    @Test
    fun startDownloadsANewMajorVersionAndCommitsItToTheInstaller() {
        val controller = screen("start", "http://127.0.0.2:8765/app_v2.0.0.apk")
        val screen = controller.get()
        // Robolectric's installer answers a commit at once, through the status receiver: this screen.
        TestServer.until {
            // The commit's status intent, which starts ForceUpdateActivity again, shows that the
            // whole download and install ran.
            shadowOf(app).peekNextStartedActivity()?.component?.className == ForceUpdateActivity::class.java.name
        }
        assertArrayEquals(apk, File(app.cacheDir, "app_v2.0.0.apk").readBytes())
        // The last queued progress update for a known total leaves the bar at 100.
        assertEquals(100, screen.findViewById<ProgressBar>(R.id.force_update_progress)!!.progress)
        assertEquals(app.getString(R.string.force_update_installing), screen.message())

        // This consumes the status intent so that only the confirmation launch is left.
        shadowOf(app).nextStartedActivity
        val confirm = Intent(Intent.ACTION_VIEW)
        // This replays the installer asking for user confirmation, which onNewIntent answers by
        // starting the wrapped intent.
        controller.newIntent(
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm)
        )
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun startLeavesTheSameMajorVersionAndShowsAFailedDownload() {
        // checkVersion rejects 1.5.0, so the screen finishes and nothing is written to the cache.
        assertTrue(screen("start", "http://127.0.0.2:8765/app_v1.5.0.apk").get().isFinishing)
        assertFalse(File(app.cacheDir, "app_v1.5.0.apk").exists())

        // 3.0.0 passes the version check, but no route serves it, so the download fails with a 404
        // shown in the message.
        val failed = screen("start", "http://127.0.0.2:8765/app_v3.0.0.apk").get()
        TestServer.until { failed.message().contains("HTTP 404") }
    }

    @Test
    fun aStalledDownloadTimesOut() {
        // The server waits 12 s before its headers; the download gives up with
        // SocketTimeoutException before that pause ends.
        TestServer.route("/stalled.apk", apk, pause = 12_000)
        assertThrows(SocketTimeoutException::class.java) {
            runBlocking { DownloadUtils.downloadFileWithProgress("http://127.0.0.2:8765/stalled.apk", app.cacheDir) }
        }
    }

    @Test
    fun hasNewVersionTellsIt() {
        // hasNewVersion only sets its message, without a download or a version check.
        assertEquals(app.getString(R.string.force_update_new_version), screen("hasNewVersion").get().message())
    }
}
