// Stand-in for expo-updates' UpdatesController (its Android library needs Google's Maven): a small
// working replacement that checks the update URL for a new manifest and downloads its launch asset.
package expo.modules.updates

import android.content.Context
import android.net.Uri
import expo.modules.constants.ConstantsService
import expo.modules.updates.IUpdatesController.CheckForUpdateResult
import expo.modules.updates.IUpdatesController.FetchUpdateResult
import expo.modules.updates.events.UpdatesEventManager
import expo.modules.updates.statemachine.UpdatesStateContext
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class UpdatesController private constructor(
    private val context: Context,
    private val updateUrl: Uri?,
    private val requestHeaders: Map<String, String>
) : IUpdatesController {
    val eventManager = UpdatesEventManager()
    private val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
    private val client = OkHttpClient()

    @Volatile
    private var lastFetchedId: String? = null

    @Volatile
    private var available: JSONObject? = null

    /** The startup procedure loads the id of the update fetched last. */
    private fun start() = thread {
        eventManager.sendStateMachineContextEvent(UpdatesStateContext(true))
        lastFetchedId = prefs.getString(KEY_FETCHED_ID, null)
        eventManager.sendStateMachineContextEvent(UpdatesStateContext(false))
    }

    private fun get(url: String) =
        client.newCall(Request.Builder().url(url).headers(requestHeaders.toHeaders()).build()).execute()
            .also { if (!it.isSuccessful) it.use { error("HTTP ${it.code} from $url") } }

    override suspend fun checkForUpdate(): CheckForUpdateResult = withContext(Dispatchers.IO) {
        try {
            // Newness rests only on the manifest's id differing from the last fetched one, where
            // expo-updates also weighs runtime version and its selection policy.
            val manifest = get(updateUrl.toString()).use { JSONObject(it.body!!.string()) }
            if (manifest.getString("id") == lastFetchedId) {
                CheckForUpdateResult.NoUpdateAvailable(IUpdatesController.NoUpdateReason.UPDATE_ALREADY_FETCHED)
            } else {
                available = manifest
                CheckForUpdateResult.UpdateAvailable(UpdateEntity(manifest))
            }
        } catch (e: Exception) {
            CheckForUpdateResult.ErrorResult(e)
        }
    }

    override suspend fun fetchUpdate(): FetchUpdateResult = withContext(Dispatchers.IO) {
        // This gives Failure unless an earlier checkForUpdate stored a manifest, where
        // expo-updates' fetchUpdate requests the manifest itself.
        val manifest = available ?: return@withContext FetchUpdateResult.Failure
        try {
            val id = manifest.getString("id")
            // Only the launch asset is saved, where expo-updates downloads every asset of the
            // update.
            val bundle = File(context.filesDir, "updates/$id/bundle").apply { parentFile!!.mkdirs() }
            get(manifest.getJSONObject("launchAsset").getString("url")).use { response ->
                bundle.outputStream().use { response.body!!.byteStream().copyTo(it) }
            }
            prefs.edit().putString(KEY_FETCHED_ID, id).commit()
            lastFetchedId = id
            FetchUpdateResult.Success(UpdateEntity(manifest))
        } catch (e: Exception) {
            FetchUpdateResult.ErrorResult(e)
        }
    }

    companion object {
        private const val PREFS_FILE = "dev.expo.updates.prefs"
        private const val KEY_FETCHED_ID = "lastFetchedUpdateId"
        private var singletonInstance: UpdatesController? = null
        private var overrideConfiguration: UpdatesConfigurationOverride? = null

        /** The update URL is the stored override's, else the app config's updates.url. */
        fun initialize(context: Context) {
            if (singletonInstance != null) return
            overrideConfiguration = storedOverride(context)
            val url = overrideConfiguration?.updateUrl ?: embeddedUpdateUrl(context)
            singletonInstance = UpdatesController(
                context.applicationContext,
                url,
                overrideConfiguration?.requestHeaders.orEmpty()
            ).also { it.start() }
        }

        fun getInstance() = singletonInstance ?: error("UpdatesController is not initialized")

        private fun storedOverride(context: Context): UpdatesConfigurationOverride? {
            val text = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                .getString("updatesConfigOverride", null) ?: return null
            val json = JSONObject(text)
            val headers = json.getJSONObject("requestHeaders")
            return UpdatesConfigurationOverride(
                Uri.parse(json.getString("updateUrl")),
                headers.keys().asSequence().associateWith { headers.getString(it) }
            )
        }

        private fun embeddedUpdateUrl(context: Context): Uri? =
            (ConstantsService(context).constants["manifest"] as? String)
                ?.let { JSONObject(it).optJSONObject("updates")?.optString("url") }
                ?.let { Uri.parse(it) }
    }
}
