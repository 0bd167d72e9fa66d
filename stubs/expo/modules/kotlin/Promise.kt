// Stand-in for expo-modules-core's Promise (the Expo runtime can't run here).
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}
