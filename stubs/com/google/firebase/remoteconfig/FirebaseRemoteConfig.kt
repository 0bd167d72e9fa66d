// Stand-in for Firebase Remote Config (Firebase is not served by the registries here): a small
// working replacement that fetches its parameters, a JSON object of name to string, from the URL
// that the system property firebase.remoteconfig.url gives, and activates them.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import java.net.URL
import org.json.JSONObject

class FirebaseRemoteConfigSettings {
    var minimumFetchIntervalInSeconds = 43200L
}

class FirebaseRemoteConfig private constructor() {
    @Volatile
    private var active = emptyMap<String, String>()

    /** This stand-in fetches on every call, so it has no use for the fetch interval. */
    @Suppress("UNUSED_PARAMETER")
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Unit> = Task.run {}

    /** Fails when no URL is set, or the fetch or its JSON fails. */
    fun fetchAndActivate(): Task<Boolean> = Task.run {
        val url = System.getProperty(URL_PROPERTY) ?: error("$URL_PROPERTY is not set")
        val connection = URL(url).openConnection().apply {
            connectTimeout = 2000
            readTimeout = 2000
        }
        val json = JSONObject(connection.getInputStream().bufferedReader().use { it.readText() })
        active = json.keys().asSequence().associateWith { json.getString(it) }
        true
    }

    fun getString(key: String): String = active[key] ?: ""

    companion object {
        const val URL_PROPERTY = "firebase.remoteconfig.url"
        val instance = FirebaseRemoteConfig()
    }
}
