/*
 * Holds one crash's message, category, split stacks and capture time.
 */
package expo.modules.nextapp.crash.model

data class CrashInfo(
    val message: String,
    val type: String,
    val jsStack: String?,
    val nativeStack: String,
    val rnVersion: String?,
    val timestamp: Long
)
