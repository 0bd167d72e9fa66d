/*
 * Runs the forced-update screen that launch starts with an action and an APK URL. For "start" it
 * checks the URL's version against the installed one and finishes at once if no forced update is
 * due. Otherwise it downloads the APK into the cache directory on a main-thread coroutine,
 * updating the progress bar and message, then writes it into a package installer session on the IO
 * dispatcher. The installer reports back by starting this same activity, and onNewIntent opens the
 * confirmation screen when the installer asks for one. All work is cancelled in onDestroy.
 */
package expo.modules.nextapp.forceUpdate

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import expo.modules.nextapp.R
import expo.modules.nextapp.forceUpdate.utils.DownloadUtils
import expo.modules.nextapp.forceUpdate.utils.VersionUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "start": downloads the APK when its version forces an update, then hands it to the system
 * installer. "hasNewVersion": tells that a new version exists.
 */
class ForceUpdateActivity : Activity() {

    /**
     * MainScope runs on the main thread, so the coroutines below can touch views directly; it
     * lives until onDestroy.
     */
    private val scope = MainScope()
    private lateinit var message: TextView
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_force_update)
        message = findViewById<TextView>(R.id.force_update_message)!!
        progress = findViewById<ProgressBar>(R.id.force_update_progress)!!
        // A missing or unknown action leaves the screen with its layout only.
        when (intent.getStringExtra(EXTRA_ACTION)) {
            // A missing URL becomes an empty string, which is then left to checkVersion to judge.
            ForceUpdateAction.START.value -> start(intent.getStringExtra(EXTRA_APK_URL).orEmpty())
            ForceUpdateAction.HAS_NEW_VERSION.value -> message.setText(R.string.force_update_new_version)
        }
    }

    private fun start(apkUrl: String) {
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        // The debuggable flag of the running app is passed to checkVersion along with the
        // installed version name.
        val isDebug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        // With 1.2.0 installed, ForceUpdateTest shows app_v1.5.0 finishing here and app_v2.0.0
        // going on to download.
        if (!VersionUtils.checkVersion(apkUrl, versionName, isDebug)) {
            finish()
            return
        }
        progress.visibility = View.VISIBLE
        scope.launch {
            try {
                // Percent multiplies before dividing: 150000 of 300000 bytes gives 150000 * 100 /
                // 300000 = 50, and an unknown total of 0 or less shows 0.
                val apk = DownloadUtils.downloadFileWithProgress(apkUrl, cacheDir) { done, total ->
                    val percent = if (total > 0) (done * 100 / total).toInt() else 0
                    // Queued like this coroutine, so no progress text lands after the next step's.
                    scope.launch {
                        progress.progress = percent
                        message.text = getString(R.string.force_update_downloading, percent)
                    }
                }
                // This is reached only after the download has returned the file.
                message.setText(R.string.force_update_installing)
                install(apk)
            } catch (e: Exception) {
                // Any failure, an HTTP error included, ends here; ForceUpdateTest sees "HTTP 404"
                // in this text.
                message.text = getString(R.string.force_update_failed, e.message)
            }
        }
    }

    /** Writes the APK into an installer session and commits it; the status comes back here. */
    private suspend fun install(apk: File) = withContext(Dispatchers.IO) {
        // Copying the file and writing the session block, so this runs on the IO dispatcher.
        val installer = packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // use closes the session after commit; createSession gives the id that openSession takes.
        installer.openSession(installer.createSession(params)).use { session ->
            session.openWrite(apk.name, 0, apk.length()).use { output ->
                apk.inputStream().use { it.copyTo(output) }
                // fsync flushes the written bytes before the stream closes and the session is
                // committed.
                session.fsync(output)
            }
            // The status intent targets this activity, so the installer's result arrives through
            // onNewIntent; FLAG_MUTABLE lets the installer add its status extras.
            val status = PendingIntent.getActivity(
                this@ForceUpdateActivity,
                0,
                Intent(this@ForceUpdateActivity, ForceUpdateActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            // The commit happens only after the write stream has been closed by its use block.
            session.commit(status.intentSender)
        }
    }

    /**
     * A missing status reads as STATUS_FAILURE; every status except pending user action is
     * ignored, so the message stays as it was.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The installer asks the user to confirm with the intent that it sends.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT))
        }
    }

    override fun onDestroy() {
        // Cancelling before super stops the download and any queued progress updates from touching
        // views after destruction.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_ACTION = "action"
        private const val EXTRA_APK_URL = "apkUrl"

        /**
         * The action string is matched in onCreate against the ForceUpdateAction values.
         */
        fun launch(activity: Activity, action: String, apkUrl: String) {
            activity.startActivity(
                Intent(activity, ForceUpdateActivity::class.java)
                    .putExtra(EXTRA_ACTION, action)
                    .putExtra(EXTRA_APK_URL, apkUrl)
            )
        }
    }
}
