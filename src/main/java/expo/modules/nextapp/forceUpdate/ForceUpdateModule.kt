/*
 * Exposes two JavaScript-callable functions under the name ForceUpdate. Each one finds the current
 * activity and hands ForceUpdateActivity an action string, and each throws IllegalStateException
 * when no activity is available.
 */
package expo.modules.nextapp.forceUpdate

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ForceUpdateModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("ForceUpdate")

        Function("start") { apkUrl: String ->
            val activity = appContext.activityProvider?.currentActivity
                ?: throw IllegalStateException("No current activity available")
            
            ForceUpdateActivity.launch(activity, ForceUpdateAction.START.value, apkUrl)
        }

        Function<Any>("hasNewVersion") {
            val activity = appContext.activityProvider?.currentActivity
                ?: throw IllegalStateException("No current activity available")
            
            // Only the start action supplies a URL; this call passes an empty string in that
            // position.
            ForceUpdateActivity.launch(activity, ForceUpdateAction.HAS_NEW_VERSION.value, "")
        }
    }
}
