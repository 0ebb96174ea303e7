/*
 * Stores app settings in one private SharedPreferences file under the companion keys, with the
 * saved-server list kept as a single Gson JSON string. Every getter reads the stored value again,
 * and every write uses apply(), which queues the disk write without blocking. saveServer and
 * removeServer each read the current list, change a copy, and write the whole list back.
 */
package com.melviria.app.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * Persists app settings: device ID, camera preference, saved servers, sensor prefs.
 */
class AppPreferences(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("melviria_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_FRONT_CAMERA = "camera_front"
        private const val KEY_SAVED_SERVERS = "saved_servers"
        private const val KEY_SENSORS_ENABLED = "sensors_enabled"
    }

    // --- Device ID ---

    val deviceId: String get() {
        // The first read creates a random UUID and stores it, so later reads return the same ID.
        return prefs.getString(KEY_DEVICE_ID, null) ?: run {
            val id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
            id
        }
    }

    // --- Camera preference ---

    var useFrontCamera: Boolean
        get() = prefs.getBoolean(KEY_FRONT_CAMERA, false)
        set(value) = prefs.edit().putBoolean(KEY_FRONT_CAMERA, value).apply()

    // --- Saved Servers ---

    val savedServers: List<SavedServer> get() {
        val json = prefs.getString(KEY_SAVED_SERVERS, null) ?: return emptyList()
        val type = object : TypeToken<List<SavedServer>>() {}.type
        // A missing key or JSON that will not parse both yield an empty list instead of an
        // exception.
        return try {
            gson.fromJson(json, type)
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun saveServer(host: String, port: Int) {
        val servers = savedServers.toMutableList()
        // Removing a matching host and port before inserting at index 0 moves a re-saved server to
        // the front instead of adding a duplicate; saving B into [A, B, C] gives [B, A, C], and
        // take(10) then drops the oldest entries.
        servers.removeAll { it.host == host && it.port == port }
        servers.add(0, SavedServer(host, port))
        // Keep max 10 servers
        val trimmed = servers.take(10)
        prefs.edit().putString(KEY_SAVED_SERVERS, gson.toJson(trimmed)).apply()
    }

    fun removeServer(host: String, port: Int) {
        val servers = savedServers.toMutableList()
        servers.removeAll { it.host == host && it.port == port }
        prefs.edit().putString(KEY_SAVED_SERVERS, gson.toJson(servers)).apply()
    }

    // --- Sensors ---

    var sensorsEnabled: Boolean
        get() = prefs.getBoolean(KEY_SENSORS_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_SENSORS_ENABLED, value).apply()
}
