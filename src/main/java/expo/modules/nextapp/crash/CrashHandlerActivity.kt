/*
 * Fills the crash screen from its launching intent: the crash type, the time, the React Native
 * version, the JS and native stacks and the crash info are formatted into the crash_report string.
 */
package expo.modules.nextapp.crash

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import expo.modules.nextapp.R
import java.text.DateFormat
import java.util.Date

/**
 * Shows the crash report that ReactNativeExceptionHandler sends as extras.
 */
class CrashHandlerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crash_handler)
        // A missing crash_time reads as 0 and shows as the epoch in the default locale's date-time
        // format; missing string extras are passed to the format as null.
        val time = DateFormat.getDateTimeInstance().format(Date(intent.getLongExtra("crash_time", 0L)))
        findViewById<TextView>(R.id.crash_report)!!.text = getString(
            R.string.crash_report,
            intent.getStringExtra("crash_type"),
            time,
            intent.getStringExtra("rn_version"),
            intent.getStringExtra("js_stack"),
            intent.getStringExtra("native_stack"),
            intent.getStringExtra("crash_info")
        )
    }
}
