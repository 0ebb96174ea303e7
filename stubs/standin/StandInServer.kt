/*
 * Stand-in for the game's server, which is not rebuilt here: a plain WebSocket server on loopback
 * that pairs a phone with a 6-digit code (the in-game "/melviria pair" gives it on the real one),
 * sends the paired phone a small world of its own once a second, and prints every message that it
 * receives. Tests start it in-process; README.md shows how to start it by hand.
 */
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class StandInServer(port: Int, playerNames: List<String>) :
    WebSocketServer(InetSocketAddress("127.0.0.1", port)) {

    class Player(val name: String, var x: Double, var z: Double) {
        val y = 64.0
        val health = 20f
        val food = 20
        val xp = 0
    }

    val pairingCode = "%06d".format(Random.nextInt(1_000_000))

    /** Every message received, oldest first. */
    val received = CopyOnWriteArrayList<JsonObject>()

    val players = ConcurrentHashMap<String, Player>().apply {
        playerNames.forEachIndexed { i, name -> put(name, Player(name, -4.0 + 4 * i, 2.0)) }
    }
    @Volatile var time = 6000L
    @Volatile var raining = false
    @Volatile var thundering = false
    @Volatile var difficulty = "normal"
    val centerX = 0
    val centerZ = 0
    val mapSize = 16

    private val started = CountDownLatch(1)
    private val pairedDevices = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var holder: WebSocket? = null
    private val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in-world").apply { isDaemon = true } }

    init {
        isReuseAddr = true
    }

    /** Starts listening and returns once the socket is bound. */
    fun startAndWait(): StandInServer {
        start()
        started.await(10, TimeUnit.SECONDS)
        return this
    }

    fun shutdown() {
        ticker.shutdownNow()
        stop(1000)
    }

    override fun onStart() {
        ticker.scheduleAtFixedRate({ tick() }, 1, 1, TimeUnit.SECONDS)
        started.countDown()
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        if (conn == holder) holder = null
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        println("error: ${ex.message}")
    }

    override fun onMessage(conn: WebSocket, text: String) {
        println("received: $text")
        val msg = try { JsonParser.parseString(text).asJsonObject } catch (e: Exception) { return }
        received.add(msg)
        val data = msg.getAsJsonObject("data") ?: JsonObject()
        when (msg.get("type")?.asString) {
            "pair_request" -> pair(conn, data.get("code")?.asString ?: "", data.get("deviceId")?.asString ?: "")
            "takeover_confirm" -> {
                val deviceId = conn.getAttachment<String>()
                if (deviceId == null) {
                    send(conn, "pair_rejected", JsonObject().apply { addProperty("reason", "No takeover was offered") })
                } else {
                    val previous = holder
                    accept(conn, deviceId)
                    if (previous != null && previous != conn) previous.close(1000, "Taken over by another device")
                }
            }
            "player_drag" -> players[data.get("player")?.asString]?.apply {
                x = data.get("x").asDouble
                z = data.get("z").asDouble
            }
        }
    }

    private fun pair(conn: WebSocket, code: String, deviceId: String) {
        val current = holder
        when {
            deviceId.isNotEmpty() && deviceId in pairedDevices -> accept(conn, deviceId)
            code != pairingCode ->
                send(conn, "pair_rejected", JsonObject().apply { addProperty("reason", "Wrong pairing code") })
            current != null && current != conn && current.isOpen -> {
                conn.setAttachment(deviceId)
                send(conn, "takeover_prompt", JsonObject())
            }
            else -> accept(conn, deviceId)
        }
    }

    private fun accept(conn: WebSocket, deviceId: String) {
        pairedDevices.add(deviceId)
        conn.setAttachment<String>(null)
        holder = conn
        send(conn, "pair_accepted", JsonObject())
        send(conn, "notification", JsonObject().apply { addProperty("message", "Paired with the stand-in server") })
    }

    private fun tick() {
        time = (time + 20) % 24000
        val conn = holder ?: return
        if (conn.isOpen) send(conn, "world_state", worldState())
    }

    private fun worldState() = JsonObject().apply {
        addProperty("time", time)
        addProperty("raining", raining)
        addProperty("thundering", thundering)
        addProperty("difficulty", difficulty)
        addProperty("mapSize", mapSize)
        addProperty("centerX", centerX)
        addProperty("centerZ", centerZ)
        // Row by row from the north-west corner: a pond of water in the middle of grass.
        add("map", JsonArray().apply {
            for (row in 0 until mapSize) for (col in 0 until mapSize) {
                val x = centerX - mapSize / 2 + col
                val z = centerZ - mapSize / 2 + row
                add(if (x * x + z * z < 9) 0xFF3F76E4.toInt() else 0xFF7FB238.toInt())
            }
        })
        add("players", JsonArray().apply {
            players.values.sortedBy { it.name }.forEach { p ->
                add(JsonObject().apply {
                    addProperty("name", p.name)
                    addProperty("x", p.x)
                    addProperty("y", p.y)
                    addProperty("z", p.z)
                    addProperty("yaw", 0f)
                    addProperty("health", p.health)
                    addProperty("maxHealth", 20f)
                    addProperty("food", p.food)
                    addProperty("xp", p.xp)
                })
            }
        })
    }

    private fun send(conn: WebSocket, type: String, data: JsonObject) {
        conn.send(JsonObject().apply {
            addProperty("type", type)
            addProperty("ts", System.currentTimeMillis())
            add("data", data)
        }.toString())
    }
}

/** Arguments: the port (default 25566), then the names of the world's players. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 25566
    val names = args.drop(1).ifEmpty { listOf("Alex", "Steve") }
    val server = StandInServer(port, names).startAndWait()
    println("Stand-in server on ws://127.0.0.1:$port, players ${names.joinToString()}")
    println("Pairing code: ${server.pairingCode}")
}
