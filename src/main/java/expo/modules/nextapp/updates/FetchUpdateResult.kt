/*
 * Closed set of download outcomes: Failure and RollBackToEmbedded carry no data, Error carries an
 * optional cause, and Success carries the manifest text.
 */
package expo.modules.nextapp.updates

sealed class FetchUpdateResult {
    data class Error(val error: Throwable?) : FetchUpdateResult()

    data object Failure : FetchUpdateResult()
    data object RollBackToEmbedded : FetchUpdateResult()
    data class Success(val manifest: String) : FetchUpdateResult()
}
