package expo.modules.nextapp.launch.model

/**
 * The overall model that captures the current network connectivity state.
 */
data class NetworkState(
    val status: NetworkStatus,
    val networkType: NetworkType,
    val isConnected: Boolean,      // Basic OS-level connection
    val isInternetReachable: Boolean,     // Can reach the public internet
    val isTargetHostReachable: Boolean? = null, // Specific to targetHost
    val details: NetworkDetails? = null
)

/**
 * Enums go out as ordinal plus name, so reordering constants changes the numbers. For NetworkType
 * the ordinal matches value only while constants stay in value order.
 */
fun NetworkState.toMap(): Map<String, Any?> = mapOf(
    "status" to status.ordinal,
    "statusName" to status.toString(),
    "networkType" to networkType.ordinal,
    "networkTypeName" to networkType.toString(),
    "isConnected" to isConnected,
    "isInternetReachable" to isInternetReachable,
    "isTargetHostReachable" to isTargetHostReachable,
    "details" to details?.toMap()
)
