/*
 * Holds one primary domain, possibly null, plus a list of backups.
 */
package expo.modules.nextapp.backupDomain

data class DomainConfig(
    val primary: String?,
    val backup: List<String>
)
