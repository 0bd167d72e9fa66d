package expo.modules.nextapp.launch.model

/**
 * Represents the various stages of network connectivity.
 */
enum class NetworkStatus {
    /**
     * Order matters, because NetworkState.toMap sends this enum's ordinal.
     */
    NO_CONNECTION,             // No network interface available or connection.
    CONNECTED_BUT_NO_INTERNET, // Connected to network but internet not reachable.
    INTERNET_AVAILABLE         // Fully connected with internet access.
}
