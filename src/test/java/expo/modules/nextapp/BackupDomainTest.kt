/*
 * Tests domain selection in BackupDomainManager and BackupDomainModule against the local
 * TestServer. Each test starts with empty routes, cleared singletons and remote config aimed at
 * the /firebase route. The helpers build encrypted domain lists the way CryptoUtil.decrypt reads
 * them and route paths to answer or to fail with HTTP 500. The API and OTA tests disable the
 * current domain one step at a time and check which source the next check falls back to: the
 * default, then remote config, then the backup, then the github.json route.
 */
package expo.modules.nextapp

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import expo.modules.kotlin.ExpoHost
import expo.modules.nextapp.TestServer.app
import expo.modules.nextapp.TestServer.route
import expo.modules.nextapp.backupDomain.BackupDomainManager
import expo.modules.nextapp.backupDomain.DomainConfig
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupDomainTest {
    private val base = "http://127.0.0.2:8765"

    @Before
    fun setUp() {
        // reset also clears the cached helpers, so no stored domain from an earlier test carries
        // over.
        TestServer.reset()
        System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, "$base/firebase")
    }

    /** A domain list as the remote sources serve it: AES/ECB of the JSON under SHA-256(key). */
    private fun encrypted(key: String, api: List<String> = emptyList(), ota: List<String> = emptyList()): String {
        // The plain text is the JSON shape that the remote sources carry: arrays under apiDomains
        // and otaDomains.
        val json = JSONObject().put("apiDomains", JSONArray(api)).put("otaDomains", JSONArray(ota)).toString()
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        // The AES key is the SHA-256 digest of the key text, matching CryptoUtil.decrypt.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES"))
        // The standard Java Base64 encoder produces text that Android's Base64.DEFAULT decodes.
        return Base64.getEncoder().encodeToString(cipher.doFinal(json.toByteArray()))
    }

    /**
     * Remote config serves the encrypted list in its "Domains" field.
     */
    private fun firebase(domains: String) = route("/firebase", JSONObject().put("Domains", domains))

    private fun answering(vararg paths: String) = paths.forEach { route(it, "ok") }

    /**
     * removePrefix lets callers pass either a path or a full URL; the route answers HTTP 500.
     */
    private fun down(vararg urls: String) = urls.forEach { route(it.removePrefix(base), "down", 500) }

    @Test
    fun initThenRefreshResolvesWhetherTheConfigServerAnswers() {
        val host = ExpoHost(app)
        host.call("BackupDomainModule", "init", 30.0)
        // /firebase isn't routed yet and answers 404, so refresh gives false; once it answers with
        // an empty object, refresh gives true.
        assertEquals(false, host.call("BackupDomainModule", "refresh"))
        route("/firebase", "{}")
        assertEquals(true, host.call("BackupDomainModule", "refresh"))
    }

    @Test
    fun apiDomainGoesFromDefaultToBackupToFirebaseToGithub() = runBlocking {
        // The lambda rereads the primary domain on each call.
        val api = { BackupDomainManager.getApiDomain(app).primary!! }
        answering("/api")
        BackupDomainManager.checkApiDomain(app)
        assertEquals("$base/api", ExpoHost(app).call("BackupDomainModule", "getApiDomain"))

        down("/api")
        answering("/api-a", "/api-b")
        // The API list is encrypted with the key text "NextApp", unlike the OTA test's "default".
        firebase(encrypted("NextApp", api = listOf("$base/api-a", "$base/api-b")))
        BackupDomainManager.checkApiDomain(app)
        // Which of the two listed domains becomes primary isn't fixed, so the test reads it and
        // expects the other one as the backup.
        val fromFirebase = api()
        // Subtracting an element from a list leaves the remaining domain, for example [api-a,
        // api-b] - api-a = [api-a's partner, api-b].
        assertEquals(listOf("$base/api-a", "$base/api-b") - fromFirebase, BackupDomainManager.getApiDomain(app).backup)

        // The primary is passed as a full URL; down strips the base to get its path.
        down(fromFirebase)
        BackupDomainManager.checkApiDomain(app)
        val fromBackup = api()
        // Comparing the two as a set checks that the next check moved to the other listed domain,
        // whichever order was chosen.
        assertEquals(setOf("$base/api-a", "$base/api-b"), setOf(fromFirebase, fromBackup))

        // With the backup and remote config both failing, the only source left is the github.json
        // route.
        down(fromBackup, "/firebase")
        answering("/api-gh")
        // That route holds the list under the key "nextapp", encrypted with the same text.
        route("/github.json", JSONObject().put("nextapp", encrypted("nextapp", api = listOf("$base/api-gh"))))
        BackupDomainManager.checkApiDomain(app)
        assertEquals("$base/api-gh", api())
    }

    @Test
    fun otaDomainGoesFromDefaultToFirebaseDefaultKeyToBackupToGithub() = runBlocking {
        val ota = { BackupDomainManager.getOTADomain(app).primary!! }
        answering("/ota")
        BackupDomainManager.checkOTADomain(app)
        assertEquals("$base/ota", ExpoHost(app).call("BackupDomainModule", "getOtaDomain"))
        // While /ota answers, getCachedOTADomain returns it; after /ota fails, it returns null
        // with no new check in between.
        assertEquals("$base/ota", BackupDomainManager.getCachedOTADomain(app))
        down("/ota")
        assertNull(BackupDomainManager.getCachedOTADomain(app))

        // Encrypted with "default" although the app has a shortName: the fallback key reads it.
        answering("/ota-a", "/ota-b")
        firebase(encrypted("default", ota = listOf("$base/ota-a", "$base/ota-b")))
        BackupDomainManager.checkOTADomain(app)
        val fromFirebase = ota()

        down(fromFirebase)
        BackupDomainManager.checkOTADomain(app)
        val fromBackup = ota()
        assertEquals(setOf("$base/ota-a", "$base/ota-b"), setOf(fromFirebase, fromBackup))

        down(fromBackup, "/firebase")
        answering("/ota-gh")
        // Here the github.json list sits under "default" and is encrypted with "default".
        route("/github.json", JSONObject().put("default", encrypted("default", ota = listOf("$base/ota-gh"))))
        BackupDomainManager.checkOTADomain(app)
        assertEquals("$base/ota-gh", ota())
    }

    @Test
    fun localConfigDomainsAndAnUpdatedManifest() = runBlocking {
        // No updated config is stored, so the local domains come from the embedded app config.
        answering("/ota-local")
        // About two seconds an answer: the 3.5 s budget cuts the second try short, and the first OK still counts.
        route("/api-local", "ok", pause = 1000)
        // The first local domain that answers becomes primary, and the other listed domain is kept
        // as the backup.
        assertEquals(
            DomainConfig("$base/api-local", listOf("http://127.0.0.3:8765/api")),
            BackupDomainManager.checkAssetsAPIDomain(app)
        )
        assertEquals("$base/api-local", BackupDomainManager.getApiDomain(app).primary)
        assertEquals(DomainConfig("$base/ota-local", emptyList()), BackupDomainManager.checkAssetsOTADomain(app))

        // The manifest's extra object replaces the stored config.
        BackupDomainManager.updateDomainConfig(app, """{"extra":{"apiDomains":["$base/new"]}}""")
        // reset clears the AssetsDomainHelper instance, so the read below has to come from shared
        // preferences and not from memory.
        TestServer.reset()
        val config = BackupDomainManager.getLocalDomainConfig(app)!!
        assertEquals("$base/new", config.getJSONArray("apiDomains").getString(0))
    }
}
