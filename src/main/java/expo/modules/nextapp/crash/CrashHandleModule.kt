package expo.modules.nextapp.crash

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.nextapp.crash.utils.ReactNativeExceptionHandler

/**
 * This module is exposed to JS as "CrashHandle" and defines no functions.
 */
class CrashHandleModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("CrashHandle")

        // Installs the crash handler in front of the one set before, which it falls back to.
        OnCreate {
            val reactContext = appContext.reactContext ?: return@OnCreate
            Thread.setDefaultUncaughtExceptionHandler(
                ReactNativeExceptionHandler(reactContext, Thread.getDefaultUncaughtExceptionHandler())
            )
        }
    }
}
