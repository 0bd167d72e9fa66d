// Stand-in for expo-constants' ConstantsService (expo-constants needs the Expo runtime): its
// "manifest" constant is the app config text that the app embeds as the asset app.config.
package expo.modules.constants

import android.content.Context

class ConstantsService(private val context: Context) {
    val constants: Map<String, Any?>
        get() = try {
            mapOf("manifest" to context.assets.open("app.config").bufferedReader().use { it.readText() })
        } catch (e: java.io.IOException) {
            emptyMap()
        }
}
