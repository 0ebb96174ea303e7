package com.melviria.app.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.BatteryManager
import android.util.Log
import com.google.gson.JsonObject
import com.melviria.app.network.MelviRiaWebSocket
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Collects the phone's sensor readings, smooths them and streams them
 * over the WebSocket as sensor data events.
 *
 * Gravity (or raw accelerometer) readings go through an exponential
 * smoothing filter before being sent as orientation.
 */
class SensorCollector(
    private val context: Context,
    private val webSocket: MelviRiaWebSocket
) : SensorEventListener {

    /**
     * Minimum gaps between sends of each kind. Readings that arrive inside a gap are dropped, not
     * queued.
     */
    companion object {
        private const val TAG = "SensorCollector"
        private const val ORIENTATION_INTERVAL_MS = 100L  // 10Hz
        private const val LIGHT_INTERVAL_MS = 1000L
        private const val PROXIMITY_INTERVAL_MS = 200L
        private const val BATTERY_INTERVAL_MS = 10_000L
        private const val ALTITUDE_INTERVAL_MS = 200L
        private const val SHAKE_THRESHOLD = 15f
        private const val SHAKE_COOLDOWN_MS = 300L
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager

    /**
     * These start at 0, so the first reading of each kind passes its throttle at once.
     */
    private var lastOrientationSend = 0L
    private var lastLightSend = 0L
    private var lastProximitySend = 0L
    private var lastBatterySend = 0L
    private var lastAltitudeSend = 0L
    private var lastShakeTime = 0L

    // Smoothing state
    private var smoothGravX = 0f
    private var smoothGravY = 0f
    /**
     * The filter starts from a phone lying face up, which reads z = 9.81.
     */
    private var smoothGravZ = 9.81f
    private val GRAVITY_ALPHA = 0.15f

    // Altitude
    private var baselinePressure = Float.NaN
    private val ALTITUDE_ALPHA = 0.1f
    private var smoothedAltitude = 0f
    private var lastAltitude = 0f

    // Shake detection state
    private var lastLinX = 0f
    private var lastLinY = 0f
    private var lastLinZ = 0f

    fun start() {
        // Prefer the gravity sensor
        sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        } ?: run {
            // Fallback: no gravity sensor, use raw accelerometer
            registerSensor(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME)
        }

        // Linear acceleration
        sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
            ?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }

        // Light, proximity and pressure
        registerSensor(Sensor.TYPE_LIGHT, SensorManager.SENSOR_DELAY_NORMAL)
        registerSensor(Sensor.TYPE_PROXIMITY, SensorManager.SENSOR_DELAY_NORMAL)
        registerSensor(Sensor.TYPE_PRESSURE, SensorManager.SENSOR_DELAY_NORMAL)

        Log.i(TAG, "Sensor collection started")
        // Sends the level now, because later battery sends only happen inside onSensorChanged.
        sendBattery()
    }

    fun stop() {
        // Removes every sensor registered to this listener in one call.
        sensorManager.unregisterListener(this)
        Log.i(TAG, "Sensor collection stopped")
    }

    private fun registerSensor(type: Int, delay: Int) {
        sensorManager.getDefaultSensor(type)?.let {
            sensorManager.registerListener(this, it, delay)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Wall-clock time. If the clock steps backwards, the gaps go negative and sends pause
        // until time catches up.
        val now = System.currentTimeMillis()
        when (event.sensor.type) {
            Sensor.TYPE_GRAVITY, Sensor.TYPE_ACCELEROMETER -> {
                // The estimate moves 15% of the way to each reading, so an old gap shrinks by
                // 0.85ⁿ. After 15 readings, under 9% of it is left.
                smoothGravX += GRAVITY_ALPHA * (event.values[0] - smoothGravX)
                smoothGravY += GRAVITY_ALPHA * (event.values[1] - smoothGravY)
                smoothGravZ += GRAVITY_ALPHA * (event.values[2] - smoothGravZ)
                maybeSendOrientation(now)
            }
            Sensor.TYPE_LINEAR_ACCELERATION -> {
                checkShake(event.values[0], event.values[1], event.values[2], now)
            }
            Sensor.TYPE_LIGHT -> {
                if (now - lastLightSend >= LIGHT_INTERVAL_MS) {
                    lastLightSend = now
                    sendAmbientLight(event.values[0])
                }
            }
            Sensor.TYPE_PROXIMITY -> {
                if (now - lastProximitySend >= PROXIMITY_INTERVAL_MS) {
                    lastProximitySend = now
                    // A reading at the sensor's maximum range counts as clear. Anything below it
                    // counts as blocked.
                    val blocked = event.values[0] < event.sensor.maximumRange
                    sendProximity(blocked)
                }
            }
            Sensor.TYPE_PRESSURE -> {
                handlePressure(event.values[0], now)
            }
        }

        // Checked after an event of any type, so battery sends stop while no sensor reports.
        if (now - lastBatterySend >= BATTERY_INTERVAL_MS) {
            lastBatterySend = now
            sendBattery()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun maybeSendOrientation(now: Long) {
        // The smoothed values were already updated, so only the send is skipped.
        if (now - lastOrientationSend < ORIENTATION_INTERVAL_MS) return
        lastOrientationSend = now
        webSocket.sendSensorData("orientation", JsonObject().apply {
            addProperty("gx", smoothGravX)
            addProperty("gy", smoothGravY)
            addProperty("gz", smoothGravZ)
        })
    }

    private fun checkShake(linX: Float, linY: Float, linZ: Float, now: Long) {
        val magnitude = sqrt(linX * linX + linY * linY + linZ * linZ)
        // The magnitude must exceed 15 m/s², and more than 300 ms must have passed since the last
        // shake event.
        if (magnitude > SHAKE_THRESHOLD && (now - lastShakeTime) > SHAKE_COOLDOWN_MS) {
            lastShakeTime = now
            webSocket.sendSensorData("shake_event", JsonObject().apply {
                addProperty("intensity", magnitude)
                // The magnitude is above 15 here, so dividing gives a unit direction and never
                // divides by zero.
                addProperty("dirX", linX / magnitude)
                addProperty("dirY", linY / magnitude)
                addProperty("dirZ", linZ / magnitude)
            })
        }
    }

    private fun handlePressure(hPa: Float, now: Long) {
        // On first reading, lock in the baseline
        if (baselinePressure.isNaN()) {
            baselinePressure = hPa
            return
        }
        // Barometric formula: alt = 44330 * (1 - (P/P0)^0.19)
        val alt = 44330f * (1f - (hPa / baselinePressure).toDouble().pow(0.19).toFloat())
        smoothedAltitude += ALTITUDE_ALPHA * (alt - smoothedAltitude)
        if (now - lastAltitudeSend >= ALTITUDE_INTERVAL_MS) {
            lastAltitudeSend = now
            // This is the change since the last sent altitude, not the last reading.
            val delta = smoothedAltitude - lastAltitude
            lastAltitude = smoothedAltitude
            webSocket.sendSensorData("altitude", JsonObject().apply {
                addProperty("altitude", smoothedAltitude)
                addProperty("delta", delta)
            })
        }
    }

    private fun sendAmbientLight(lux: Float) {
        webSocket.sendSensorData("ambient_light", JsonObject().apply {
            addProperty("lux", lux)
        })
    }

    private fun sendProximity(blocked: Boolean) {
        webSocket.sendSensorData("proximity", JsonObject().apply {
            addProperty("blocked", blocked)
        })
    }

    private fun sendBattery() {
        val level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        webSocket.sendSensorData("battery_level", JsonObject().apply {
            addProperty("level", level)
        })
    }

    /**
     * Not throttled, so each call sends one event.
     */
    fun sendScreenState(on: Boolean) {
        webSocket.sendSensorData("screen_state", JsonObject().apply {
            addProperty("on", on)
        })
    }

    fun sendFlashlightState(on: Boolean) {
        webSocket.sendSensorData("flashlight_state", JsonObject().apply {
            addProperty("on", on)
        })
    }
}
