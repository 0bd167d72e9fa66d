/*
 * Holds the domain config in shared preferences. updateDomainConfig stores a manifest's extra
 * object as JSON text. getLocalDomainConfig returns that stored copy and otherwise the extra
 * object of the manifest from the constants service. A single instance per process is built lazily
 * from the application context.
 */
package expo.modules.nextapp.backupDomain

import android.content.Context
import expo.modules.constants.ConstantsService
import expo.modules.nextapp.backupDomain.utils.SharedPreferencesUtil
import org.json.JSONObject

/**
 * The local domain config is the "extra" object of an app manifest (apiDomains, otaDomains,
 * githubUrl): the one saved by updateDomainConfig, else the embedded app config's.
 */
class AssetsDomainHelper private constructor(private val context: Context) {

    private val prefs = SharedPreferencesUtil(context, PREFS_NAME)

    fun updateDomainConfig(manifest: String) {
        // A manifest without an extra object leaves the stored config as it was; text that isn't
        // JSON throws JSONException.
        val extra = JSONObject(manifest).optJSONObject("extra") ?: return
        prefs.putString(KEY_DOMAIN_CONFIG, extra.toString()).commit()
    }

    fun getLocalDomainConfig(): JSONObject? {
        // Once an update has been stored, it always wins, and the embedded manifest is no longer
        // read.
        prefs.getString(KEY_DOMAIN_CONFIG, null)?.let { return JSONObject(it) }
        // No manifest string among the constants gives null.
        val manifest = ConstantsService(context).constants["manifest"] as? String ?: return null
        return JSONObject(manifest).optJSONObject("extra")
    }

    companion object {
        private const val PREFS_NAME = "assets_domain_helper"
        private const val KEY_DOMAIN_CONFIG = "domain_config"

        @Volatile
        private var instance: AssetsDomainHelper? = null

        fun getInstance(context: Context): AssetsDomainHelper {
            return instance ?: synchronized(this) {
                // The application context is kept so the singleton outlives any activity; the
                // second null check inside the lock stops two threads from each building one.
                instance ?: AssetsDomainHelper(context.applicationContext).also { instance = it }
            }
        }
    }
}
