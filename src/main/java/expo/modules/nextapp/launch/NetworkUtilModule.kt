/*
 * Exposes network state to JavaScript as the NetworkUtil module. Event names are taken from the
 * DeviceNetworkJSEvent enum through reflection. When JavaScript starts observing state changes, a
 * listener is attached that forwards each network update as a map. Stopping observation or
 * destroying the module removes all listeners. One DeviceNetworkInformation instance, created
 * lazily from the React context, serves the listeners, the validation-URL setter and the status
 * query.
 */
package expo.modules.nextapp.launch

import android.content.Context
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.nextapp.launch.model.toMap
import expo.modules.nextapp.launch.utils.DeviceNetworkInformation
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.primaryConstructor

class NetworkUtilModule : Module() {

    /**
     * This getter is evaluated on each access and throws once the React context is gone.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    /**
     * The context is captured only on first use, so later context loss does not affect this
     * instance.
     */
    private val deviceNetworkInfo by lazy {
        DeviceNetworkInformation(context)
    }

    override fun definition() = ModuleDefinition {
        Name("NetworkUtil")

        // This is null when the enum has no primary constructor, and the code then falls back to
        // entry names.
        val enumConstructor = DeviceNetworkJSEvent::class.primaryConstructor

        // if the enum has a single constructor parameter, its string value is used as the event name
        val eventNames = if (enumConstructor?.parameters?.size == 1) {
            // name of the first parameter
            val name = enumConstructor.parameters.first().name
            val property = DeviceNetworkJSEvent::class.declaredMemberProperties.find { it.name == name }
                ?: throw IllegalArgumentException("Cannot find a property for $name parameter")
            // Only a String-typed constructor property may serve as the event name.
            if (property.returnType.classifier != String::class) {
                throw IllegalArgumentException("The enum parameter has to be a string.")
            }
            // Each entry's string argument, not its Kotlin name, becomes the event name that
            // JavaScript must subscribe to.
            DeviceNetworkJSEvent.values().map {
                property.get(it) as String
            }
        } else {
            // simple enums return their name as an event
            DeviceNetworkJSEvent.values().map { it.name }
        }
        // These names must be declared here before sendEvent can emit them.
        Events(*eventNames.toTypedArray())

        OnStartObserving(DeviceNetworkJSEvent.StateChange) {
            deviceNetworkInfo.addNetworkListener {
                sendEvent(DeviceNetworkJSEvent.StateChange, it.toMap())
            }
        }

        OnStopObserving(DeviceNetworkJSEvent.StateChange) {
            // This clears every registered listener, not only the one added when observation
            // started.
            deviceNetworkInfo.removeAllNetworkListeners()
        }

        OnDestroy {
            deviceNetworkInfo.removeAllNetworkListeners()
        }

        Function("setCustomValidationUrls") { urls: List<String> ->
            deviceNetworkInfo.setCustomValidationUrls(urls)
        }

        // This runs as a coroutine, so the status lookup may suspend without blocking the
        // JavaScript thread.
        AsyncFunction("getNetworkStatus") Coroutine {
            deviceNetworkInfo.getNetworkStatus().toMap()
        }
    }
}
