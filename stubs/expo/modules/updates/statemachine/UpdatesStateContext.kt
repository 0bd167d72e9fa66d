// Stand-in for expo-updates' state machine context (expo-updates' Android library needs Google's
// Maven): only the flag that OTAUpdate reads.
package expo.modules.updates.statemachine

import android.os.Bundle

class UpdatesStateContext(private val isStartupProcedureRunning: Boolean) {
    val bundle: Bundle
        get() = Bundle().apply { putBoolean("isStartupProcedureRunning", isStartupProcedureRunning) }
}
