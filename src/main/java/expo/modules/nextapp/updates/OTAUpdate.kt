package expo.modules.nextapp.updates

private const val DEFAULT_UPDATES_TIMEOUT = 20000L
/**
 * Changing either string means values stored under the old name are no longer found.
 */
private const val UPDATES_PREFS_FILE = "dev.expo.updates.prefs"
private const val UPDATES_PREFS_KEY_UPDATES_CONFIGURATION_OVERRIDE = "updatesConfigOverride"
