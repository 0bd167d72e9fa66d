/*
 * Lists connection kinds, each with a numeric code and a display label. toString returns the
 * label, and fromInt maps any code not in the list, such as 7, to UNKNOWN.
 */
package expo.modules.nextapp.launch.model

/**
 * Common types of network connections.
 */
enum class NetworkType(val value: Int, private val displayName: String) {
    UNKNOWN(0, "Unknown"),
    WIFI(1, "WiFi"),
    CELLULAR(2, "Cellular"),
    ETHERNET(3, "Ethernet"),
    BLUETOOTH(4, "Bluetooth");

    override fun toString(): String = displayName

    companion object {
        fun fromInt(value: Int): NetworkType {
            return values().firstOrNull { it.value == value } ?: UNKNOWN
        }
    }
}
