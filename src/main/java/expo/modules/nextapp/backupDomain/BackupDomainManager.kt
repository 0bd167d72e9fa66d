/*
 * Picks and stores a working OTA domain and a working API domain, keeping a primary string and a
 * backup list for each in one shared-preferences file. Candidate lists come from the bundled
 * assets config, from Firebase Remote Config or from GitHub, and each list is checked through
 * DomainUtil. The DomainConfig that comes back supplies the new primary and the backup list to
 * store. For OTA the order of checks is the default URL, then the stored backups, then Firebase,
 * then GitHub. The API path checks the stored primary before falling back to its default URL.
 * Every read and write goes through one lazily created SharedPreferencesUtil.
 */
package expo.modules.nextapp.backupDomain

import android.content.Context
import android.util.Log

import expo.modules.nextapp.backupDomain.utils.DomainUtil
import expo.modules.nextapp.backupDomain.utils.SharedPreferencesUtil

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

object BackupDomainManager {

    private const val TAG = "BackupDomainManager"
    private const val PREFS_NAME = "backup_domain_manager"
    /**
     * Primary keys hold a single string written with putString; backup keys hold a list written
     * with putStringList.
     */
    private const val KEY_OTA_PRIMARY = "ota_primary"
    private const val KEY_OTA_BACKUP = "ota_backup"
    private const val KEY_API_PRIMARY = "api_primary"
    private const val KEY_API_BACKUP = "api_backup"

    @Volatile
    private var sharedPrefsUtil: SharedPreferencesUtil? = null

    private fun getSharedPreferencesUtil(context: Context): SharedPreferencesUtil {
        // The first read skips the lock when the instance already exists, and the second read
        // inside the lock stops two racing threads from each building one.
        return sharedPrefsUtil ?: synchronized(this) {
            sharedPrefsUtil ?: SharedPreferencesUtil(context, PREFS_NAME).also {
                sharedPrefsUtil = it
            }
        }
    }

    fun updateDomainConfig(context: Context, manifest: String) {
        // Only forwards the manifest to AssetsDomainHelper; no preference here changes until a
        // later check runs.
        AssetsDomainHelper.getInstance(context).updateDomainConfig(manifest)
    }

    /**
     * Check the OTA domains from the local assets config, update backup domains
     * and save the first usable one as primary
     */
    suspend fun checkAssetsOTADomain(context: Context): DomainConfig? {
        val domainsJson: JSONObject? =
            AssetsDomainHelper.getInstance(context).getLocalDomainConfig()
        // With no local config nothing is checked or saved, and the caller gets null rather than
        // an empty DomainConfig.
        if (domainsJson == null) {
            return null
        }
        // parseAssetsDomains returns a pair whose first element is the OTA list; the API list is
        // dropped.
        val (otaDomainList, _) = BackupDomainHelper.parseAssetsDomains(domainsJson)

        // The backup list is stored even when no primary comes back, so an all-failing list
        // replaces earlier backups.
        val domainConfig = updateOtaBackupDomains(context, otaDomainList)
        // Save primary domain to SharedPreferences
        domainConfig.primary?.let {
            saveOTAPrimary(context, it)
        }
        return domainConfig
    }

    suspend fun checkAssetsAPIDomain(context: Context): DomainConfig? {
        val domainsJson: JSONObject? =
            AssetsDomainHelper.getInstance(context).getLocalDomainConfig()
        if (domainsJson == null) {
            return null
        }
        // Second element of the pair is the API list, mirroring the OTA method above.
        val (_, apiDomainList) = BackupDomainHelper.parseAssetsDomains(domainsJson)

        val domainConfig =updateApiBackupDomains(context, apiDomainList )
        // Save primary domain to SharedPreferences
        domainConfig.primary?.let {
            saveAPIPrimary(context, it)
        }
        return domainConfig
    }

    fun getShortName(context: Context) =
        BackupDomainHelper.getShortName(context)

    fun getLocalDomainConfig(context: Context): JSONObject? {
        return AssetsDomainHelper.getInstance(context).getLocalDomainConfig()
    }

    // Save list of backup domains
    internal fun saveBackupDomains(context: Context, key:String, domains: List<String>) {
        // apply() writes asynchronously, while the primary savers below use commit(), which blocks
        // until written.
        getSharedPreferencesUtil(context).putStringList(key, domains).apply()
    }

    // Save primary OTA/API domain
    private fun saveOTAPrimary(context: Context, primary: String): Boolean {
        // commit() returns whether the write succeeded; no caller in this object reads that
        // result.
        return getSharedPreferencesUtil(context).putString(KEY_OTA_PRIMARY, primary).commit()
    }

    private fun saveAPIPrimary(context: Context, primary: String) {
        getSharedPreferencesUtil(context).putString(KEY_API_PRIMARY, primary).commit()
    }

    // Load primary domain and list of backup domains
    private fun loadDomains(
        context: Context,
        keyPrimary: String,
        keyBackup: String
    ): DomainConfig {
        val primary = getSharedPreferencesUtil(context).getString( keyPrimary, null)
        // A missing key gives the emptyList default, and the elvis also covers a null return, so
        // backup is never null.
        val backup = getSharedPreferencesUtil(context).getStringList(keyBackup, emptyList()) ?: emptyList()
        return DomainConfig(primary, backup)
    }

    /**
     * Check the status of the given OTA domains and save the resulting backup list.
     */
    private suspend fun updateOtaBackupDomains(context: Context, domains: List<String>): DomainConfig  = withContext(
        Dispatchers.IO) {

        // Runs on Dispatchers.IO; the stored OTA backup list is replaced by whatever backup this
        // check yields.
        val domainConfig = DomainUtil.getDomainsStatus(domains)
        saveBackupDomains(context, KEY_OTA_BACKUP, domainConfig.backup)

        domainConfig

    }

    /**
     * Check the status of the given API domains and save the resulting backup list.
     */
    private suspend fun updateApiBackupDomains(context: Context, domains: List<String>): DomainConfig = withContext(Dispatchers.IO) {
        // 检测所有域名状态
        val domainConfig = DomainUtil.getDomainsStatus(domains)
        saveBackupDomains(context, KEY_API_BACKUP, domainConfig.backup)

        domainConfig
    }

    /**
     * Retrieve primary and backup OTA domain configurations
     */
    fun getOTADomain(context: Context): DomainConfig {
        return loadDomains(context, KEY_OTA_PRIMARY, KEY_OTA_BACKUP)
    }

    /**
     * Retrieve primary and backup API domain configurations
     */
    fun getApiDomain(context: Context): DomainConfig {
        return loadDomains(context, KEY_API_PRIMARY, KEY_API_BACKUP)
    }

    /**
     * Waits up to 3000 ms by default for the Firebase callback; on timeout withTimeoutOrNull gives
     * null, which becomes false.
     */
    private suspend fun awaitFirebaseFetch(timeoutMs: Long = 3_000): Boolean {
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { cont ->
                BackupDomainHelper.fetchFromFirebase { ok: Boolean ->
                    if (cont.isActive) {
                        // The isActive check keeps a late callback, arriving after the timeout
                        // cancelled the wait, from resuming the continuation.
                        cont.resume(ok)
                    }
                }
            }
        } ?: false
    }

    /**
     * Read-only check: it returns the stored OTA primary only if checkDomain says OK, and null
     * when none is stored or the check fails, without changing preferences.
     */
    suspend fun getCachedOTADomain(context: Context): String? {
        // 1) 取缓存
        val cached = getOTADomain(context).primary ?: return null
        // 2) 校验仍然可用
        val status = DomainUtil.checkDomain(cached)
        Log.i(TAG, "current OTA url=$cached, status=$status")
        if (status == DomainUtil.DomainCheckResult.OK) {
            Log.i(TAG, "otaUrl is OK, keep using: $cached")
            return cached
        }
        return null
    }

    /**
     * The stored OTA primary is never checked here; the default URL always wins when it is
     * reachable.
     */
    suspend fun checkOTADomain(context: Context) {

        Log.i(TAG, "checkOTADomain")
        val otaUrl = BackupDomainHelper.getDefaultOTAUrl(context)

        Log.i(TAG, "defaultUrl OTADomain: $otaUrl")

        // **先**校验默认 OTA 域名
        val status = DomainUtil.checkDomain(otaUrl)

        Log.i(TAG, "default OTA url=$otaUrl, status=$status")

        // 如果默认 URL 可用，直接用它，更新 primary 并退出
        if (status == DomainUtil.DomainCheckResult.OK) {
            // A reachable default overwrites any previously stored primary, such as one picked
            // from a backup.
            saveOTAPrimary(context, otaUrl)
            Log.i(TAG, "otaUrl is OK, keep using: $otaUrl")
            return
        }

        // 否则，检测本地备份域名
        val currentDomains = getOTADomain(context)
        Log.i(TAG, "current OTA not OK, check local backup: ${currentDomains.backup}")
        val backupList = currentDomains.backup
        // Only the stored backups are checked here; this step does not rewrite the backup list.
        val backupStatus = DomainUtil.getDomainsStatus(backupList)
        Log.i(TAG, "backup status: $backupStatus")
        backupStatus.primary?.let { newOta ->
            Log.i(TAG, "switch OTA to local backup: $newOta")
            saveOTAPrimary(context, newOta)
            return
        }

        Log.i(TAG, "all local backup failed, fetch remote sources...")
        // Reached only when neither the default nor any stored backup gave a primary.
        getOTABackUpDomain(context)
    }
    /**
     * Tries Firebase, then GitHub; any Throwable is logged and swallowed, so the only visible
     * outcome is whether a new OTA primary was saved.
     */
    suspend fun getOTABackUpDomain(context: Context) {
        try {
            Log.i(TAG, "getOTABackUpDomain: try Firebase first")
            Log.i(TAG, "init Firebase Remote Config")
            // 1) 尝试 Firebase
            BackupDomainHelper.init(context)
            val fetched = awaitFirebaseFetch()
            if (fetched) {
                val domainList = BackupDomainHelper.getOTADomainsFromFirebase(context)
                Log.i(TAG, "Firebase OTA list: $domainList")
                // This also replaces the stored backup list, even when it yields no primary,
                // before GitHub is tried.
                val domainConfig = updateOtaBackupDomains(context, domainList)
                domainConfig.primary?.let {
                    saveOTAPrimary(context, it)
                    Log.i(TAG, "Use Firebase OTA primary: $it")
                    return
                }
            } else {
                Log.e(TAG, "Firebase fetch failed")
            }

            // 2) Firebase 失败——切到 GitHub
            val (ota, _) = BackupDomainHelper.fetchFromGithub(context)
            Log.i(TAG, "Github OTA list: $ota")

            // An empty GitHub list is not checked, so the stored backups keep their earlier
            // values.
            if (ota.isNotEmpty()) {
                val domainConfig = updateOtaBackupDomains(context, ota)
                domainConfig.primary?.let {
                    saveOTAPrimary(context, it)
                    Log.i(TAG, "Use Github OTA primary: $it")
                    return
                }
                Log.i(TAG, "No usable OTA from Github")
            }
            Log.i(TAG, "Github backup domain fail!!")
        } catch (tr: Throwable) {
            Log.i(TAG, "getOTABackUpDomain error", tr)
        }
    }

    /**
     * Unlike the OTA path, the stored primary is checked first and the default URL is only a
     * fallback.
     */
    suspend fun checkApiDomain(context: Context) {
        Log.i(TAG, "check_api_domain_button")

        // 1) 读取已保存的 Api 域名（可能为空）
        val currentDomains = getApiDomain(context)
        val defaultUrl = BackupDomainHelper.getDefaultApiUrl(context)
        Log.i(TAG, "defaultUrl apiDomain: $defaultUrl")

        // For example, with a stored primary of "a.example" the default is ignored; with nothing
        // stored, the default URL from BackupDomainHelper is checked.
        val apiUrl = currentDomains.primary ?: defaultUrl

        // **先**校验当前 API 域名
        val status = DomainUtil.checkDomain(apiUrl)
        Log.i(TAG, "current api url=$apiUrl, status=$status")

        // 如果当前 URL 可用，直接用它，更新 primary 并退出
        if (status == DomainUtil.DomainCheckResult.OK) {
            // Saving again also persists the default when it was used because no primary had been
            // stored.
            saveAPIPrimary(context, apiUrl)
            Log.i(TAG, "apiUrl is OK, keep using: $apiUrl")
            return
        }

        // 3) 检查本地保存的备用 Api 域名
        Log.i(TAG, "current Api not OK, check local backup: ${currentDomains.backup}")
        // If the stored backup list yields no primary, control falls through to the remote
        // sources.
        val backupStatus = DomainUtil.getDomainsStatus(currentDomains.backup)
        Log.i(TAG, "backup status: $backupStatus")
        backupStatus.primary?.let { newApi ->
            Log.i(TAG, "switch API to local backup: $newApi")
            saveAPIPrimary(context, newApi)
            return
        }

        // 4) 最后一道：远程拉取
        Log.i(TAG, "all local backup failed, fetch remote sources...")
        getAPIBackUpDomain(context)

    }

    /**
     * Same Firebase-then-GitHub order as getOTABackUpDomain, but it updates the API keys and
     * ignores the OTA list.
     */
    suspend fun getAPIBackUpDomain(context: Context) {
        try {
            Log.i(TAG, "getAPIBackUpDomain: try Firebase先 first")
            Log.i(TAG, "init Firebase Remote Config")

            BackupDomainHelper.init(context)

            val fetched = awaitFirebaseFetch()
            if (fetched) {
                val domainList = BackupDomainHelper.getApiDomainsFromFirebase(context)
                Log.i(TAG, "Firebase API list: $domainList")
                val domainConfig = updateApiBackupDomains(context, domainList)
                domainConfig.primary?.let {
                    saveAPIPrimary(context, it)
                    Log.i(TAG, "Use Firebase API primary: $it")
                    return
                }
            } else {
                Log.i(TAG, "Firebase fetch failed")
            }

            // 2) Firebase 失败——切到 GitHub
            val (_, api) = BackupDomainHelper.fetchFromGithub(context)
            Log.i(TAG, "Git API list: $api")

            if (api.isNotEmpty()) {
                val domainConfig = updateApiBackupDomains(context, api)
                domainConfig.primary?.let {
                    saveAPIPrimary(context, it)
                    Log.i(TAG, "Use Git API primary: $it")
                    return
                }
                Log.i(TAG, "No usable API from Git")
            }
            Log.i(TAG, "Git backup domain fail!!")
        } catch (t: Throwable) {
            Log.i(TAG, "getAPIBackUpDomain error", t)
        }
    }

}
