// Stand-in for expo-updates' IUpdatesController result types (expo-updates' Android library needs
// Google's Maven): only the members that OTAUpdate reads.
package expo.modules.updates

import android.net.Uri
import java.util.Date
import org.json.JSONObject

class UpdateEntity(val manifest: JSONObject)

data class UpdatesConfigurationOverride(val updateUrl: Uri, val requestHeaders: Map<String, String>)

interface IUpdatesController {
    /**
     * This stub has a single reason, where expo-updates' NoUpdateReason has several.
     */
    enum class NoUpdateReason(val value: String) {
        UPDATE_ALREADY_FETCHED("updateAlreadyFetched")
    }

    sealed class CheckForUpdateResult {
        class ErrorResult(val error: Exception) : CheckForUpdateResult()
        class NoUpdateAvailable(val reason: NoUpdateReason) : CheckForUpdateResult()
        class RollBackToEmbedded(val commitTime: Date) : CheckForUpdateResult()
        class UpdateAvailable(val update: UpdateEntity) : CheckForUpdateResult()
    }

    sealed class FetchUpdateResult {
        class ErrorResult(val error: Exception) : FetchUpdateResult()
        object Failure : FetchUpdateResult()
        object RollBackToEmbedded : FetchUpdateResult()
        class Success(val update: UpdateEntity) : FetchUpdateResult()
    }

    suspend fun checkForUpdate(): CheckForUpdateResult

    suspend fun fetchUpdate(): FetchUpdateResult
}
