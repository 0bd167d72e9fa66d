/*
 * Checks that creating an ExpoHost installs a default uncaught exception handler. That handler
 * writes one crash log file and starts CrashHandlerActivity with a report that names the error
 * type and message.
 */
package expo.modules.nextapp

import android.widget.TextView
import expo.modules.kotlin.ExpoHost
import expo.modules.nextapp.TestServer.app
import expo.modules.nextapp.crash.CrashHandlerActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrashTest {
    @Test
    fun uncaughtExceptionIsLoggedAndShown() {
        // The earlier handler is restored in finally, so the one installed by ExpoHost doesn't
        // reach other tests.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        try {
            ExpoHost(app)
            // The exception is thrown on its own thread, and join makes sure the handler has
            // finished before the checks run.
            Thread { throw IllegalStateException("broken bridge") }.apply { start() }.join()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        // single fails unless files/crashes holds exactly one log.
        val log = File(app.filesDir, "crashes").listFiles()!!.single()
        assertTrue(log.name.matches(Regex("rn_crash_.*\\.txt")))
        assertTrue(log.readText().contains("EXPO_ERROR") && log.readText().contains("broken bridge"))

        // The handler started the crash screen; its intent is replayed into a real activity to
        // read the rendered report.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CrashHandlerActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(CrashHandlerActivity::class.java, intent).setup().get()
        val report = screen.findViewById<TextView>(R.id.crash_report)!!.text.toString()
        assertTrue(report.contains("EXPO_ERROR") && report.contains("broken bridge"))
    }
}
