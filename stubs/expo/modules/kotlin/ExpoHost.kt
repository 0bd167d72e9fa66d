// Stand-in for the Expo runtime's host (autolinking and React Native's bridge can't run here): it
// loads the modules that expo-module.config.json lists, gives each the app context, runs their
// OnCreate, calls their functions by name with JS-like arguments, starts and stops observing their
// events and runs their OnDestroy.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class ExpoHost(
    reactContext: Context?,
    activity: Activity? = null,
    config: File = File("expo-module.config.json")
) {
    private val appContext = AppContext(reactContext, object : ActivityProvider {
        override val currentActivity = activity
    })

    val modules: Map<String, Pair<Module, ModuleDefinitionBuilder>>

    init {
        val classes = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
        modules = (0 until classes.length()).associate { i ->
            val module = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance() as Module
            module.appContext = appContext
            val definition = module.definition()
            definition.name to (module to definition)
        }
        modules.values.forEach { (_, definition) -> definition.onCreate.forEach { it() } }
    }

    /** Calls a function as JS would; an async one is awaited and its resolved value returned. */
    fun call(module: String, function: String, vararg args: Any?): Any? = runBlocking {
        modules.getValue(module).second.functions.getValue(function)(args.toList())
    }

    fun startObserving(module: String, event: String, listener: (Map<String, Any?>?) -> Unit) {
        val (instance, definition) = modules.getValue(module)
        instance.eventListeners[event] = listener
        definition.onStartObserving[event]?.invoke()
    }

    fun stopObserving(module: String, event: String) {
        val (instance, definition) = modules.getValue(module)
        definition.onStopObserving[event]?.invoke()
        instance.eventListeners.remove(event)
    }

    fun destroy() {
        modules.values.forEach { (_, definition) -> definition.onDestroy.forEach { it() } }
    }
}
