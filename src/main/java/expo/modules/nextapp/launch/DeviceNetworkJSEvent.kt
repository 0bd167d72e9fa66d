package expo.modules.nextapp.launch

import expo.modules.kotlin.types.Enumerable

/**
 * The events that NetworkUtilModule sends to JS; each value is the JS event name.
 */
enum class DeviceNetworkJSEvent(val value: String) : Enumerable {
    StateChange("onNetworkStateChange")
}
