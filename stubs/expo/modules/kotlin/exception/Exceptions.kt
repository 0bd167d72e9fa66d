// Stand-in for expo-modules-core's Exceptions (the Expo runtime can't run here).
package expo.modules.kotlin.exception

object Exceptions {
    class ReactContextLost : IllegalStateException("The React context has been lost")
}
