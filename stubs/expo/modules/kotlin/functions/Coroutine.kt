// Stand-in for expo-modules-core's `AsyncFunction(name) Coroutine { … }` form (the Expo runtime
// can't run here).
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class AsyncFunctionBuilder(val builder: ModuleDefinitionBuilder, val name: String)

infix fun <R> AsyncFunctionBuilder.Coroutine(body: suspend () -> R) {
    builder.functions[name] = { body() }
}
