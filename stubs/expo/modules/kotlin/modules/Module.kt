// Stand-in for expo-modules-core's Module and ModuleDefinition DSL (the Expo runtime needs React
// Native's native runtime and can't run here): only the members that this library's modules call.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import expo.modules.kotlin.types.Enumerable
import expo.modules.kotlin.types.jsName
import kotlin.reflect.KClass
import kotlinx.coroutines.CompletableDeferred

abstract class Module {
    lateinit var appContext: AppContext
        internal set

    /** Listeners of the events that JS observes now, by event name; the host sets them. */
    internal val eventListeners = mutableMapOf<String, (Map<String, Any?>?) -> Unit>()

    abstract fun definition(): ModuleDefinitionBuilder

    fun sendEvent(name: String, body: Map<String, Any?>? = null) {
        eventListeners[name]?.invoke(body)
    }

    fun <T> sendEvent(enum: T, body: Map<String, Any?>? = null) where T : Enumerable, T : Enum<T> =
        sendEvent(enum.jsName(), body)
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) =
    ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
    var name = ""
    val functions = mutableMapOf<String, suspend (List<Any?>) -> Any?>()
    val events = mutableListOf<String>()
    val onCreate = mutableListOf<() -> Unit>()
    val onDestroy = mutableListOf<() -> Unit>()
    val onStartObserving = mutableMapOf<String, () -> Unit>()
    val onStopObserving = mutableMapOf<String, () -> Unit>()

    fun Name(name: String) {
        this.name = name
    }

    fun <R> Function(name: String, body: () -> R) {
        functions[name] = { body() }
    }

    inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) {
        functions[name] = { args -> body(jsArgument(args.getOrNull(0), P0::class) as P0) }
    }

    fun AsyncFunction(name: String, body: () -> Any?) {
        functions[name] = { body() }
    }

    /** A Promise argument is handed in by the runtime, and the call ends when it settles. */
    inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) {
        functions[name] = { args ->
            if (P0::class == Promise::class) {
                val result = CompletableDeferred<Any?>()
                body(object : Promise {
                    override fun resolve(value: Any?) {
                        result.complete(value)
                    }

                    override fun reject(code: String, message: String?, cause: Throwable?) {
                        result.completeExceptionally(IllegalStateException("$code: $message", cause))
                    }
                } as P0)
                result.await()
            } else {
                body(jsArgument(args.getOrNull(0), P0::class) as P0)
            }
        }
    }

    fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

    fun Events(vararg events: String) {
        this.events += events
    }

    fun OnCreate(body: () -> Unit) {
        onCreate += body
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy += body
    }

    fun <T> OnStartObserving(event: T, body: () -> Unit) where T : Enumerable, T : Enum<T> {
        onStartObserving[event.jsName()] = body
    }

    fun <T> OnStopObserving(event: T, body: () -> Unit) where T : Enumerable, T : Enum<T> {
        onStopObserving[event.jsName()] = body
    }

    /** JS numbers arrive as Double; Kotlin parameters may want another number type. */
    fun jsArgument(value: Any?, type: KClass<*>): Any? = when {
        value !is Number -> value
        type == Int::class -> value.toInt()
        type == Long::class -> value.toLong()
        else -> value
    }
}
