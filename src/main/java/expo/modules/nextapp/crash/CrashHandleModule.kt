package expo.modules.nextapp.crash

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * This module is exposed to JS as "CrashHandle" and defines no functions.
 */
class CrashHandleModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("CrashHandle")
    }
}
