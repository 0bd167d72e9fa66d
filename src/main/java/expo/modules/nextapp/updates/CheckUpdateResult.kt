/*
 * Closed set of update-check outcomes: an error with an optional cause, no update with an optional
 * reason, a rollback with an optional commit time, or the manifest text.
 */
package expo.modules.nextapp.updates

import java.util.Date

sealed class CheckUpdateResult {
    data class Error(val error: Throwable?) : CheckUpdateResult()

    data class NoUpdateAvailable(val reason: String?) : CheckUpdateResult()

    data class RollBackToEmbedded(val commitTime: Date?) : CheckUpdateResult()

    data class UpdateAvailable(val manifest: String) : CheckUpdateResult()
}
