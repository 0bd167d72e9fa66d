/*
 * Each constant carries the string the module passes when launching ForceUpdateActivity.
 */
package expo.modules.nextapp.forceUpdate

enum class ForceUpdateAction(val value: String) {
    START("start"),
    HAS_NEW_VERSION("hasNewVersion")
}
