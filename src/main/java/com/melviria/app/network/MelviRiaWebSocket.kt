/*
 * Keeps one OkHttp WebSocket open to a host and port, publishing connection state and the last
 * error as StateFlows and each parsed JSON object message on a SharedFlow. connect moves from
 * DISCONNECTED to CONNECTING and calls connectInternal, whose listener drives later state changes.
 * Closes and failures go to scheduleReconnect, which retries on a timer with a doubling delay
 * until disconnect sets userDisconnected. Each socket's listener captures a generation number, so
 * callbacks from a replaced or disconnected socket are ignored. Outgoing messages are JSON
 * envelopes with type, ts and data fields.
 */
package com.melviria.app.network

import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket client for connecting to the MelviRia server.
 * - Auto-reconnect with exponential backoff
 * - Tracks connection state via [connectionState] StateFlow
 * - Exposes [lastError] for UI to display connection errors
 */
class MelviRiaWebSocket {

    companion object {
        private const val TAG = "MelviRiaWS"
        /**
         * Retry delays run 500, 1000, 2000, 4000, 8000 and 16000 ms, and every later retry waits
         * 30000 ms, because the next doubling to 32000 is capped.
         */
        private const val RECONNECT_INITIAL_DELAY = 500L
        private const val RECONNECT_MAX_DELAY = 30_000L
    }

    /**
     * A zero read timeout means an idle open socket is never dropped for lack of incoming data;
     * liveness is checked by the 30-second pings instead.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    private var webSocket: WebSocket? = null

    // Observable connection state
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState

    // Last connection error — UI can observe this
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError

    // Incoming messages from server
    private val _incomingMessages = MutableSharedFlow<JsonObject>(extraBufferCapacity = 64)
    /**
     * The 64-slot buffer lets tryEmit in onMessage succeed without suspending while collectors lag
     * behind; if the buffer fills, tryEmit returns false and that message is not delivered.
     */
    val incomingMessages: SharedFlow<JsonObject> = _incomingMessages.asSharedFlow()

    // Reconnection state
    private var serverHost: String = ""
    private var serverPort: Int = 25566
    /**
     * Set only by disconnect and cleared by connect; while true, scheduleReconnect and any pending
     * retry task do nothing.
     */
    private var userDisconnected = false
    private var wasPaired = false
    private var reconnectDelay = RECONNECT_INITIAL_DELAY
    private var reconnectTimer: Timer? = null
    // Bumped by each new socket and by disconnect(), so a replaced socket's callbacks are ignored.
    @Volatile private var socketGeneration = 0

    /**
     * Connect to the MelviRia server.
     */
    fun connect(host: String, port: Int) {
        // Calls made while connecting, connected, paired or offered a takeover are ignored, so
        // switching servers needs disconnect first.
        if (_connectionState.value != ConnectionState.DISCONNECTED) return

        serverHost = host
        serverPort = port
        userDisconnected = false
        reconnectDelay = RECONNECT_INITIAL_DELAY
        _lastError.value = null
        _connectionState.value = ConnectionState.CONNECTING
        connectInternal()
    }

    private fun connectInternal() {
        // Each new socket takes the next generation number, which its listener keeps for
        // comparison with later values.
        val generation = ++socketGeneration
        try {
            // A malformed host or port throws here and is caught below.
            val request = Request.Builder()
                .url("ws://$serverHost:$serverPort")
                .build()

            // Every callback except onClosing returns early when its captured generation no longer
            // matches, so a stale socket cannot change state or schedule retries.
            webSocket = client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    if (generation != socketGeneration) return
                    Log.i(TAG, "WebSocket connected to $serverHost:$serverPort")
                    // A successful open restarts backoff, so the next outage begins again at 500
                    // ms.
                    reconnectDelay = RECONNECT_INITIAL_DELAY // Reset backoff on success
                    _connectionState.value = ConnectionState.CONNECTED
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (generation != socketGeneration) return
                    try {
                        val json = JsonParser.parseString(text).asJsonObject
                        // A message without a string type field is dropped without being emitted,
                        // and non-object JSON throws in asJsonObject and is only logged.
                        val type = json.get("type")?.asString ?: return

                        when (type) {
                            "pair_accepted" -> {
                                Log.i(TAG, "Pairing accepted!")
                                wasPaired = true
                                _connectionState.value = ConnectionState.PAIRED
                            }

                            "pair_rejected" -> {
                                val data = json.getAsJsonObject("data")
                                val reason = data?.get("reason")?.asString ?: "Unknown"
                                Log.w(TAG, "Pairing rejected: $reason")
                            }

                            "takeover_prompt" -> {
                                Log.i(TAG, "Takeover available — another device is paired")
                                _connectionState.value = ConnectionState.TAKEOVER_AVAILABLE
                            }
                        }

                        // Every parsed message is emitted after any state change above, including
                        // the three handled types, so collectors see the new state before the
                        // message.
                        _incomingMessages.tryEmit(json)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error parsing message: ${e.message}")
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    Log.i(TAG, "WebSocket closing: $reason")
                    // Sends a normal-closure frame in reply for any socket, stale or current,
                    // completing the close handshake so that onClosed follows.
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (generation != socketGeneration) return
                    Log.i(TAG, "WebSocket closed: $reason")
                    _connectionState.value = ConnectionState.DISCONNECTED
                    // Closes started by the server also reconnect, unless disconnect set
                    // userDisconnected.
                    scheduleReconnect()
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (generation != socketGeneration) return
                    Log.e(TAG, "WebSocket error: ${t.message}", t)
                    // Timeouts, refusals and unknown hosts get fixed texts. Other errors are
                    // checked for EHOSTUNREACH in their message, and otherwise report the
                    // exception's class name.
                    val errorMsg = when (t) {
                        is SocketTimeoutException -> "Connection timed out — check IP, port, and firewall"
                        is ConnectException -> "Connection refused — is the server running?"
                        is UnknownHostException -> "Unknown host — check the server IP"
                        else -> {
                            val msg = t.message ?: ""
                            when {
                                msg.contains("EHOSTUNREACH", ignoreCase = true) ->
                                    "Host unreachable — check network"
                                else -> "Connection failed: ${t.javaClass.simpleName}"
                            }
                        }
                    }
                    _lastError.value = errorMsg
                    _connectionState.value = ConnectionState.DISCONNECTED
                    scheduleReconnect()
                }
            })
        } catch (e: Throwable) {
            // Catch all throwables — not just Exception but Error too
            Log.e(TAG, "Failed to create WebSocket: ${e.message}", e)
            _lastError.value = "Failed to connect: ${e.javaClass.simpleName}: ${e.message}"
            _connectionState.value = ConnectionState.DISCONNECTED
            // Failing to build the request, such as with a malformed host, also goes through the
            // retry path, so it is retried at growing intervals.
            scheduleReconnect()
        }
    }

    private fun scheduleReconnect() {
        // A blank host means connect has not stored a server yet, so there is nothing to retry.
        if (userDisconnected || serverHost.isBlank()) return

        // The logged delay is the one this attempt uses; the stored delay is doubled only after
        // the task is scheduled.
        Log.i(TAG, "Scheduling reconnect in ${reconnectDelay}ms")
        // Cancelling the previous timer leaves at most one pending retry, and each retry gets a
        // fresh daemon timer thread.
        reconnectTimer?.cancel()
        reconnectTimer = Timer("MelviRia-Reconnect", true)
        reconnectTimer?.schedule(object : TimerTask() {
            override fun run() {
                if (userDisconnected) return
                // The task stops if something else has left DISCONNECTED, such as a connect call
                // made during the wait.
                if (_connectionState.value != ConnectionState.DISCONNECTED) return
                Log.i(TAG, "Attempting reconnect to $serverHost:$serverPort")
                _connectionState.value = ConnectionState.CONNECTING
                connectInternal()
            }
        }, reconnectDelay)

        // Exponential backoff
        reconnectDelay = (reconnectDelay * 2).coerceAtMost(RECONNECT_MAX_DELAY)
    }

    /**
     * Send a pairing request with the pairing code.
     */
    fun sendPairRequest(code: String, deviceId: String = "") {
        // ts is the send time in epoch milliseconds, and deviceId is sent as an empty string when
        // the caller gives none.
        val msg = JsonObject().apply {
            addProperty("type", "pair_request")
            addProperty("ts", System.currentTimeMillis())
            add("data", JsonObject().apply {
                addProperty("code", code)
                addProperty("deviceId", deviceId)
            })
        }
        send(msg.toString())
    }

    /**
     * Confirm takeover of an existing session.
     */
    fun sendTakeoverConfirm() {
        val msg = JsonObject().apply {
            addProperty("type", "takeover_confirm")
            addProperty("ts", System.currentTimeMillis())
            // The takeover confirmation carries an empty data object so that it keeps the same
            // envelope shape as the other messages.
            add("data", JsonObject())
        }
        send(msg.toString())
    }

    /**
     * Send a JSON message to the server.
     */
    fun send(message: String) {
        // Before the first socket exists or after disconnect, webSocket is null and the message is
        // not sent.
        webSocket?.send(message)
    }

    /**
     * Send sensor data to the server.
     */
    fun sendSensorData(type: String, data: JsonObject) {
        // The caller's data object is placed under data as given, and type is passed through
        // unchanged.
        val msg = JsonObject().apply {
            addProperty("type", type)
            addProperty("ts", System.currentTimeMillis())
            add("data", data)
        }
        send(msg.toString())
    }

    /**
     * Disconnect and cancel any pending reconnection.
     */
    fun disconnect() {
        userDisconnected = true
        wasPaired = false
        // Bumping the generation before closing makes the closed socket's own callbacks, including
        // onClosed, return early, so no reconnect is scheduled and the state set below stays
        // DISCONNECTED.
        socketGeneration++
        reconnectTimer?.cancel()
        reconnectTimer = null
        webSocket?.close(1000, "User disconnected")
        webSocket = null
        _connectionState.value = ConnectionState.DISCONNECTED
    }
}
