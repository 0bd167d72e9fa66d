/*
 * Tests OTAUpdate against the local TestServer. A stored configuration override is read back and
 * then cleared with null. updateAsync downloads a manifest's launch asset into
 * files/updates/<id>/bundle and reports no update when the same id is served again. Its Error
 * result names the stage that failed, check or fetch.
 */
package expo.modules.nextapp

import expo.modules.nextapp.TestServer.app
import expo.modules.nextapp.TestServer.route
import expo.modules.nextapp.updates.OTAUpdate
import expo.modules.nextapp.updates.UpdateAsyncResult
import expo.modules.nextapp.updates.UpdateAsyncResult.ProcessStage
import expo.modules.updates.UpdatesConfigurationOverride
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OTAUpdateTest {
    private val base = "http://127.0.0.2:8765"

    /**
     * A manifest has an id and a launchAsset URL; updateAsync keys the download by the id.
     */
    private fun manifest(id: String, bundle: String) =
        JSONObject().put("id", id).put("launchAsset", JSONObject().put("url", "$base$bundle"))

    @Before
    fun setUp() = TestServer.reset()

    @Test
    fun configurationOverrideIsStoredAndCleared() {
        OTAUpdate.updatesOTAConfiguration(app, "$base/other-ota")
        assertEquals("$base/other-ota", OTAUpdate.getUpdatesOTAConfiguration(app)!!.updateUrl.toString())
        // The explicit cast picks the overload that takes an override, and null removes the stored
        // one.
        OTAUpdate.updatesOTAConfiguration(app, null as UpdatesConfigurationOverride?)
        assertNull(OTAUpdate.getUpdatesOTAConfiguration(app))
    }

    @Test
    fun updateAsyncDownloadsANewUpdateThenFindsNone() = runBlocking {
        route("/other-ota", manifest("update-1", "/bundle.js"))
        route("/bundle.js", "bundle code")
        OTAUpdate.updatesOTAConfiguration(app, "$base/other-ota")

        val downloaded = OTAUpdate.updateAsync(app) as UpdateAsyncResult.UpdateDownloaded
        assertEquals("update-1", JSONObject(downloaded.manifest).getString("id"))
        // The bundle is saved under the manifest id, here files/updates/update-1/bundle.
        assertEquals("bundle code", File(app.filesDir, "updates/update-1/bundle").readText())
        // The second call sees the same id, update-1, which is already downloaded, so it reports
        // NoUpdate.
        assertEquals(UpdateAsyncResult.NoUpdate::class, OTAUpdate.updateAsync(app)::class)
    }

    @Test
    fun updateAsyncTellsTheStageThatFailed() = runBlocking {
        // With no routes, the default /ota answers 404, so the check stage fails.
        assertEquals(ProcessStage.CHECK, (OTAUpdate.updateAsync(app) as UpdateAsyncResult.Error).stage)
        route("/ota", manifest("update-2", "/missing.js"))
        // Once /ota serves a manifest whose bundle is missing, the failure moves to the fetch
        // stage.
        assertEquals(ProcessStage.FETCH, (OTAUpdate.updateAsync(app) as UpdateAsyncResult.Error).stage)
    }
}
