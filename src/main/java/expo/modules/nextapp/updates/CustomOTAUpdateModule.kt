/*
 * Registers an Expo native module named CustomOTAUpdate whose definition sets only its name.
 */
package expo.modules.nextapp.updates

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class CustomOTAUpdateModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("CustomOTAUpdate")
    }

}
