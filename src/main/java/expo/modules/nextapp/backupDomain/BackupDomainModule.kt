/*
 * Exposes backup-domain functions to JavaScript as an Expo module, passing the work to
 * BackupDomainHelper and BackupDomainManager. The init function and both getters need the React
 * context: without it, init does nothing and the getters return an empty list.
 */
package expo.modules.nextapp.backupDomain

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class BackupDomainModule: Module() {

    override fun definition() = ModuleDefinition {
        Name("BackupDomainModule")

        Function("init") { refreshInterval: Int? ->
            val reactContext = appContext.reactContext
            if (reactContext != null) {
                // A null interval falls back to 60, then is widened to Long.
                BackupDomainHelper.init(reactContext, (refreshInterval ?: 60).toLong())
            }
        }

        // Resolves with whatever value the helper's callback delivers.
        AsyncFunction("refresh") { promise: Promise ->
            BackupDomainHelper.fetchFromFirebase {
                promise.resolve(it)
            }
        }

        AsyncFunction("getApiDomain") {
            val reactContext = appContext.reactContext
            if (reactContext == null) emptyList<String>() else BackupDomainManager.getApiDomain(reactContext).primary
        }

        AsyncFunction("getOtaDomain") {
            val reactContext = appContext.reactContext
            if (reactContext == null) emptyList<String>() else BackupDomainManager.getOTADomain(reactContext).primary
        }
    }
}
