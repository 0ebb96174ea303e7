/*
 * Connects the UI to one WebSocket session. Screen state is kept in StateFlows, user actions are
 * sent as JSON through sendSensorData, and incoming "notification" and "world_state" messages
 * become a notification stream and a WorldState snapshot. Connection progress drives the flow: on
 * CONNECTED a pair request goes out with an empty code, and on PAIRED the server is saved and the
 * sensor service is restarted if the stored preference asks for it. The sensor foreground service
 * is controlled by intents. _sensorsEnabled tracks the current session and appPrefs.sensorsEnabled
 * keeps the user's stored choice. A host must be set through updateServerInfo before connect does
 * anything.
 */
package com.melviria.app.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.melviria.app.data.AppPreferences
import com.melviria.app.data.SavedServer
import com.melviria.app.network.ConnectionState
import com.melviria.app.network.MelviRiaWebSocket
import com.melviria.app.service.ServiceLocator
import com.melviria.app.service.MelviRiaSensorService
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MelviRiaViewModel(application: Application) : AndroidViewModel(application) {
    val webSocket = MelviRiaWebSocket()
    val appPrefs = AppPreferences(application)

    private val _serverInfo = MutableStateFlow(ServerInfo())
    val serverInfo: StateFlow<ServerInfo> = _serverInfo

    private val _savedServers = MutableStateFlow<List<SavedServer>>(emptyList())
    val savedServers: StateFlow<List<SavedServer>> = _savedServers

    val connectionState: StateFlow<ConnectionState> = webSocket.connectionState
    val lastError: StateFlow<String?> = webSocket.lastError

    private val _worldState = MutableStateFlow(WorldState())
    val worldState: StateFlow<WorldState> = _worldState

    /**
     * With no replay and 16 extra slots, tryEmit succeeds without suspending while collectors lag
     * by up to 16 messages. Beyond that, the notification is dropped.
     */
    private val _notification = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val notification: SharedFlow<String> = _notification.asSharedFlow()

    private val _cameraEnabled = MutableStateFlow(false)
    val cameraEnabled: StateFlow<Boolean> = _cameraEnabled

    private val _flashlightOn = MutableStateFlow(false)
    val flashlightOn: StateFlow<Boolean> = _flashlightOn

    private val _selectedPlayer = MutableStateFlow<String?>(null)
    val selectedPlayer: StateFlow<String?> = _selectedPlayer

    private val _micEnabled = MutableStateFlow(false)
    val micEnabled: StateFlow<Boolean> = _micEnabled

    private val _sensorsEnabled = MutableStateFlow(false)
    val sensorsEnabled: StateFlow<Boolean> = _sensorsEnabled

    init {
        // Publishes this instance so any code that reads ServiceLocator.webSocket uses this same
        // connection.
        ServiceLocator.webSocket = webSocket
        _savedServers.value = appPrefs.savedServers

        // Both collectors run in viewModelScope, so they stop when the view model is cleared.
        viewModelScope.launch {
            webSocket.incomingMessages.collect { msg ->
                handleServerMessage(msg)
            }
        }

        viewModelScope.launch {
            webSocket.connectionState.collect { state ->
                if (state == ConnectionState.CONNECTED) {
                    // This runs on every transition to CONNECTED, including reconnects. Pairing
                    // with a typed code goes through pair() instead.
                    webSocket.sendPairRequest("", appPrefs.deviceId)
                }
                if (state == ConnectionState.PAIRED) {
                    // Save server on successful pair
                    val info = _serverInfo.value
                    // A server reached without a host in _serverInfo is not saved. The list is
                    // re-read so savedServers matches the stored preferences.
                    if (info.host.isNotBlank()) {
                        appPrefs.saveServer(info.host, info.port)
                        _savedServers.value = appPrefs.savedServers
                    }
                    // Auto-start sensors if user had enabled them
                    if (appPrefs.sensorsEnabled && !_sensorsEnabled.value) {
                        startSensorService()
                        _sensorsEnabled.value = true
                    }
                }
            }
        }
    }

    /**
     * A null argument keeps the current value. For example, updateServerInfo(port = 8080) changes
     * only the port and leaves host and pairCode as they were.
     */
    fun updateServerInfo(host: String? = null, port: Int? = null, pairCode: String? = null) {
        _serverInfo.update { current ->
            current.copy(
                host = host ?: current.host,
                port = port ?: current.port,
                pairCode = pairCode ?: current.pairCode
            )
        }
    }

    fun connect() {
        val info = _serverInfo.value
        // A blank host returns silently. Any Throwable from the socket connect is logged, not
        // rethrown.
        if (info.host.isBlank()) return
        try {
            webSocket.connect(info.host, info.port)
        } catch (e: Throwable) {
            Log.e("MelviRiaVM", "Connect failed: ${e.message}", e)
        }
    }

    fun connectToSaved(server: SavedServer) {
        // This builds a fresh ServerInfo, so any pair code typed earlier is reset to the default.
        _serverInfo.value = ServerInfo(host = server.host, port = server.port)
        connect()
    }

    fun removeSavedServer(server: SavedServer) {
        appPrefs.removeServer(server.host, server.port)
        _savedServers.value = appPrefs.savedServers
    }

    fun pair() {
        val code = _serverInfo.value.pairCode
        // The request is sent only when the code has exactly six characters. Any other length does
        // nothing.
        if (code.length != 6) return
        webSocket.sendPairRequest(code, appPrefs.deviceId)
    }

    fun confirmTakeover() {
        webSocket.sendTakeoverConfirm()
    }

    fun disconnect() {
        // The service is stopped before the socket closes.
        stopSensorService()
        // The stored preference stays, so the next pairing starts the sensors again.
        _sensorsEnabled.value = false
        webSocket.disconnect()
    }

    fun startSensorService() {
        val app = getApplication<Application>()
        // Request battery optimization exemption
        requestBatteryOptimizationExemption(app)
        val intent = Intent(app, MelviRiaSensorService::class.java).apply {
            action = MelviRiaSensorService.ACTION_START
        }
        // startForegroundService requires API level 26 or higher.
        app.startForegroundService(intent)
    }

    private fun requestBatteryOptimizationExemption(context: Context) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The settings screen is only requested when the app is not already exempt. A failure to
        // launch it is logged and sensor start continues.
        if (!pm.isIgnoringBatteryOptimizations(context.packageName)) {
            try {
                @Suppress("BatteryLife")
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:${context.packageName}")
                    // NEW_TASK is needed because the context here is the Application, not an
                    // Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.w("MelviRiaVM", "Could not request battery optimization exemption: ${e.message}")
            }
        }
    }

    fun stopSensorService() {
        val app = getApplication<Application>()
        val intent = Intent(app, MelviRiaSensorService::class.java).apply {
            action = MelviRiaSensorService.ACTION_STOP
        }
        // Stopping is sent as an ACTION_STOP intent to the running service, not through
        // stopService.
        app.startService(intent)
    }

    fun toggleFlashlight() {
        val app = getApplication<Application>()
        try {
            val newState = !_flashlightOn.value
            val cm = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // This always uses the first camera id. An empty list throws, which the catch below
            // logs, and the state stays unchanged.
            val cameraId = cm.cameraIdList[0]
            cm.setTorchMode(cameraId, newState)
            // The flag flips only after setTorchMode succeeds, so a failed call leaves it matching
            // the torch.
            _flashlightOn.value = newState
            // Also report the new state over the WebSocket
            webSocket.sendSensorData("flashlight_state", JsonObject().apply {
                addProperty("on", newState)
            })
        } catch (e: Exception) {
            Log.e("MelviRiaVM", "Flashlight toggle failed: ${e.message}")
        }
    }

    fun toggleCamera() {
        // Only the local flag changes. Nothing is sent to the server.
        _cameraEnabled.value = !_cameraEnabled.value
        Log.i("MelviRiaVM", "Camera toggled: ${_cameraEnabled.value}")
    }

    fun selectPlayer(name: String?) {
        _selectedPlayer.value = name
        webSocket.sendSensorData("view_player", JsonObject().apply {
            // Passing null sends a JSON null, which clears the viewed player.
            addProperty("player", name)
        })
    }

    fun dragPlayer(playerName: String, worldX: Double, worldZ: Double) {
        webSocket.sendSensorData("player_drag", JsonObject().apply {
            addProperty("player", playerName)
            // Coordinates are sent as world positions, exactly as given by the caller.
            addProperty("x", worldX)
            addProperty("z", worldZ)
        })
    }

    fun releasePlayer(playerName: String) {
        webSocket.sendSensorData("player_release", JsonObject().apply {
            addProperty("player", playerName)
        })
    }

    /**
     * Returns the new state so the caller can act on it without reading micEnabled.
     */
    fun toggleMic(): Boolean {
        _micEnabled.value = !_micEnabled.value
        Log.i("MelviRiaVM", "Mic toggled: ${_micEnabled.value}")
        return _micEnabled.value
    }

    fun toggleSensors() {
        if (_sensorsEnabled.value) {
            stopSensorService()
            _sensorsEnabled.value = false
            appPrefs.sensorsEnabled = false
            // The empty "sensors_stopped" message is sent only when stopping, never when starting.
            webSocket.sendSensorData("sensors_stopped", JsonObject())
        } else {
            startSensorService()
            _sensorsEnabled.value = true
            appPrefs.sensorsEnabled = true
        }
    }

    private fun handleServerMessage(msg: JsonObject) {
        // Messages without a type are ignored. A missing data object becomes an empty one, so
        // every parser default applies.
        val type = msg.get("type")?.asString ?: return
        val data = msg.getAsJsonObject("data") ?: JsonObject()

        when (type) {
            "notification" -> {
                // A notification with no message emits an empty string.
                val text = data.get("message")?.asString ?: ""
                _notification.tryEmit(text)
            }
            "world_state" -> {
                parseWorldState(data)
            }
        }
    }

    private fun parseWorldState(data: JsonObject) {
        val players = mutableListOf<PlayerInfo>()
        // A missing field falls back to a default. For example, {"name":"A"} gives x=y=z=0.0,
        // health 20, maxHealth 20, food 20 and xp 0.
        data.getAsJsonArray("players")?.forEach { el ->
            val p = el.asJsonObject
            players.add(PlayerInfo(
                name = p.get("name")?.asString ?: "?",
                x = p.get("x")?.asDouble ?: 0.0,
                y = p.get("y")?.asDouble ?: 0.0,
                z = p.get("z")?.asDouble ?: 0.0,
                yaw = p.get("yaw")?.asFloat ?: 0f,
                health = p.get("health")?.asFloat ?: 20f,
                maxHealth = p.get("maxHealth")?.asFloat ?: 20f,
                food = p.get("food")?.asInt ?: 20,
                xp = p.get("xp")?.asInt ?: 0
            ))
        }

        val mapColors = mutableListOf<Int>()
        // A missing map leaves the list empty, and mapSize then defaults to 0.
        data.getAsJsonArray("map")?.forEach { mapColors.add(it.asInt) }

        // The whole snapshot is replaced, so any field absent from this message returns to its
        // default, for example time 6000.
        _worldState.value = WorldState(
            time = data.get("time")?.asLong ?: 6000,
            raining = data.get("raining")?.asBoolean ?: false,
            thundering = data.get("thundering")?.asBoolean ?: false,
            difficulty = data.get("difficulty")?.asString ?: "normal",
            mapColors = mapColors,
            mapSize = data.get("mapSize")?.asInt ?: 0,
            centerX = data.get("centerX")?.asInt ?: 0,
            centerZ = data.get("centerZ")?.asInt ?: 0,
            players = players
        )

        // Auto-deselect player if they disappeared
        val sel = _selectedPlayer.value
        // If the selected player is absent from the new list, the selection is cleared and the
        // server is told with a null player.
        if (sel != null && players.none { it.name == sel }) {
            _selectedPlayer.value = null
            webSocket.sendSensorData("view_player", JsonObject().apply {
                addProperty("player", null as String?)
            })
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Clearing stops both the sensor service and the socket, but keeps the stored sensor
        // preference.
        disconnect()
    }
}
