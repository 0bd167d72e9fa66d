/*
 * Resolves backup OTA and API domain lists from three sources: a JSON file fetched over HTTP,
 * Firebase Remote Config, and the Expo manifest exposed by ConstantsService. Both remote sources
 * hold encrypted JSON that CryptoUtil decrypts. The key is the app's shortName from the manifest's
 * extra block, falling back to "default". init sets up FirebaseApp and the fetch interval, and
 * fetchFromFirebase must activate fetched values before the Remote Config getters return them.
 * Results come back as (OTA list, API list) pairs, and parse failures yield empty lists.
 */
package expo.modules.nextapp.backupDomain

import android.content.Context
import android.util.Base64
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import expo.modules.constants.ConstantsService
import expo.modules.nextapp.backupDomain.utils.CryptoUtil
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object BackupDomainHelper {

    private const val DEFAULT_GITHUB_URL =
        "https://raw.githubusercontent.com/example-user/example-config/main/domains.json"

    /**
     * The values are the JSON field names read from decrypted payloads and the local config,
     * except Domains, which names the Remote Config parameter holding the encrypted blob.
     */
    enum class DomainKey(val value: String) {
        Api("apiDomains"),
        OTA("otaDomains"),
        GithubUrl("githubUrl"),
        Domains("Domains"),
    }

    /**
     * Only the first init call initializes Firebase and applies settings, so a later call with a
     * different interval has no effect.
     */
    private var isInitialized = false

    private const val KEY_DEFAULT = "default"

    /**
     * minFetchInterval is in seconds, so the default of 60 lets Remote Config go to the network at
     * most once a minute. The settings update is asynchronous and not awaited.
     */
    fun init(context: Context, minFetchInterval: Long = 60L) {
        if (isInitialized) return
        FirebaseApp.initializeApp(context)
        val remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = minFetchInterval
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        isInitialized = true
    }

    // Lấy URL GitHub từ AssetsDomainHelper
    fun getGitHubUrl(context: Context): String? {
        val helper = AssetsDomainHelper.getInstance(context)
        val config = helper.getLocalDomainConfig()
        // optString gives "" for a missing key, and ifEmpty turns that into null so the caller can
        // fall back. A null config also gives null.
        return config?.optString(DomainKey.GithubUrl.value)?.ifEmpty { null }
    }

    // Fetch dữ liệu từ GitHub
    suspend fun fetchFromGithub(context: Context): Pair<List<String>, List<String>> =
        withContext(Dispatchers.IO) {
            try {
                // The default URL is used when the local config is missing or has no githubUrl.
                val githubUrl = getGitHubUrl(context) ?: DEFAULT_GITHUB_URL
                // Each call builds a fresh client with 2-second connect and read timeouts, so an
                // unreachable host fails quickly into the catch below.
                val client = OkHttpClient.Builder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .readTimeout(2, TimeUnit.SECONDS)
                    .build()
                val request = Request.Builder()
                    .url(githubUrl)
                    .build()
                // use closes the response on every path. A missing body returns two empty lists
                // without parsing.
                client.newCall(request).execute().use { response ->
                    val jsonStr = response.body?.string() ?: return@withContext Pair(
                        emptyList(),
                        emptyList()
                    )
                    val shortName = getShortName(context)
                    return@withContext parseGithubDomains(jsonStr, shortName)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return@withContext Pair(emptyList(), emptyList())
            }
        }

    // Parse domain từ JSON object
    fun parseAssetsDomains(json: JSONObject): Pair<List<String>, List<String>> {
        // The pair is ordered OTA first, then API, as in parseGithubDomains. For example, an
        // otaDomains value of "[\"a.com\"]" yields ota = [a.com].
        val ota = parseJsonArray(json.optString(DomainKey.OTA.value))
        val api = parseJsonArray(json.optString(DomainKey.Api.value))
        return Pair(ota, api)
    }

    // Parse JSON GitHub (mỗi key chứa chuỗi mã hoá, giải mã bằng chính key đó)
    private fun parseGithubDomains(json: String, shortName: String): Pair<List<String>, List<String>> {
        // If shortName is "MyApp" and the file has a "myapp" entry, that entry is chosen, and the
        // matched key itself is the decryption key. With no match, the "default" entry is used;
        // getString throws if that is absent too.
        val root = JSONObject(json)
        // tìm key case-insensitive
        val key = root.keys().asSequence().firstOrNull { it.equals(shortName, ignoreCase = true) }
            ?: KEY_DEFAULT // fallback key

        // Lấy chuỗi encoded trực tiếp
        val encrypted = root.getString(key)
        val decrypted = CryptoUtil.decrypt(encrypted, key)

        val obj = JSONObject(decrypted)
        val ota = parseJsonArray(obj.optString(DomainKey.OTA.value))
        val api = parseJsonArray(obj.optString(DomainKey.Api.value))
        return Pair(ota, api)
    }

    /**
     * Reads the manifest JSON string from Expo constants. It returns "" when the manifest or
     * extra.shortName is absent.
     */
    fun getShortName(context: Context): String {
        val constantsService = ConstantsService(context)
        val json = constantsService.constants["manifest"] as? String ?: return ""
        val manifest = JSONObject(json)
        val extra = manifest.optJSONObject("extra")
        return extra?.optString("shortName", "") ?: ""
    }

    /**
     * Uses the same manifest lookup as getShortName but reads extra.apiUrl, with "" meaning unset.
     */
    fun getDefaultApiUrl(context: Context):String {
        val constantsService = ConstantsService(context)
        val json = constantsService.constants["manifest"] as? String ?: return ""
        val manifest = JSONObject(json)
        val extra = manifest.optJSONObject("extra")
        return extra?.optString("apiUrl", "") ?: ""
    }

    /**
     * Reads updates.url rather than a field under extra.
     */
    fun getDefaultOTAUrl(context: Context):String {
        val constantsService = ConstantsService(context)
        val json = constantsService.constants["manifest"] as? String ?: return ""
        val manifest = JSONObject(json)
        val updates = manifest.optJSONObject("updates")
        return updates?.optString("url", "") ?: ""
    }

    /**
     * Fetch từ Firebase Remote Config
     */
    fun fetchFromFirebase(onComplete: ((Boolean) -> Unit)? = null) {
        // The callback runs asynchronously and receives true only when both fetch and activation
        // succeed.
        val remoteConfig = Firebase.remoteConfig
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                onComplete?.invoke(task.isSuccessful)
            }
    }

    fun getApiDomainsFromFirebase(context: Context): List<String> {
        return getDomainsFromFirebase(context, DomainKey.Api.value)
    }

    fun getOTADomainsFromFirebase(context: Context): List<String> {
        return getDomainsFromFirebase(context, DomainKey.OTA.value)
    }

    /**
     * Reads the active Remote Config value, which is the default until a fetch has been activated.
     * If decrypting with shortName does not give JSON, it retries with "default". If that result
     * is still not a JSON object, the JSONObject constructor throws to the caller.
     */
    fun getDomainsFromFirebase(context: Context, key: String): List<String> {
        val rc = Firebase.remoteConfig
        val shortName = getShortName(context)
        val encrypted = rc.getString(DomainKey.Domains.value)
        var decrypted = CryptoUtil.decrypt(encrypted, shortName)
        if (!decrypted.isJson()) {
            Log.e("BackupDomainManager", "is get default value")
            decrypted = CryptoUtil.decrypt(encrypted, KEY_DEFAULT)
        }
        val obj = JSONObject(decrypted)
        val value = obj.optString(key)
        return parseJsonArray(value)
    }

    /**
     * Rejects text without matching outer brackets before trying to parse. For example, "{bad}"
     * passes the bracket check, JSONObject throws, and the result is false.
     */
    fun String.isJson(): Boolean {
        val trimmed = this.trim()
        return try {
            when {
                trimmed.startsWith("{") && trimmed.endsWith("}") -> {
                    JSONObject(this)
                    true
                }
                trimmed.startsWith("[") && trimmed.endsWith("]") -> {
                    JSONArray(this)
                    true
                }
                else -> false
            }
        } catch (e: Exception) {
            false
        }
    }


    private fun decodeBase64(input: String): String {
        return try {
            val bytes = Base64.decode(input, Base64.NO_WRAP)
            String(bytes, Charsets.UTF_8)
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Blank or unparsable input gives an empty list. For example, "[\"a.com\",\"b.com\"]" becomes
     * [a.com, b.com].
     */
    private fun parseJsonArray(json: String): List<String> {
        if (json.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
