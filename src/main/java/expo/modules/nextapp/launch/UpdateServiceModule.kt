/*
 * Registers a JavaScript module named UpdateService that declares no functions, events or
 * constants.
 */
package expo.modules.nextapp.launch

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class UpdateServiceModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("UpdateService")

  }

}
