// Stand-in for expo-modules-core's Enumerable (the Expo runtime can't run here): an enum that JS
// knows by its single string value, else by its entries' names.
package expo.modules.kotlin.types

import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

interface Enumerable

fun Enum<*>.jsName(): String {
    val parameter = this::class.primaryConstructor?.parameters?.singleOrNull() ?: return name
    return this::class.memberProperties.first { it.name == parameter.name }.getter.call(this) as String
}
