/*
 * Optional connection details kept as an immutable value; toMap keys each property by its own name
 * and keeps null values as null.
 */
package expo.modules.nextapp.launch.model

data class NetworkDetails(
    val isConnectionExpensive: Boolean = false,
    val signalStrength: Int? = null,
    val ipAddress: String? = null
)

fun NetworkDetails.toMap(): Map<String, Any?> = mapOf(
    "isConnectionExpensive" to isConnectionExpensive,
    "signalStrength" to signalStrength,
    "ipAddress" to ipAddress
)
