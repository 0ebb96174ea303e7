/*
 * Tests the background parts against the server: the sensor service while paired, the notification
 * listener, and SensorCollector on a bare socket. Sensor readings are pushed through Robolectric's
 * shadow SensorManager. Each test waits on the messages the server received rather than on app
 * state.
 */
package com.melviria.app

import android.app.Notification
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.PowerManager
import android.os.Process
import android.service.notification.StatusBarNotification
import com.melviria.app.network.ConnectionState
import com.melviria.app.network.MelviRiaWebSocket
import com.melviria.app.sensor.SensorCollector
import com.melviria.app.service.MelviRiaNotificationListener
import com.melviria.app.service.MelviRiaSensorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ServicesTest : AppTest() {

    private val sensors get() = app.getSystemService(SensorManager::class.java)

    private fun event(sensor: Sensor, vararg values: Float) =
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build()

    /**
     * Sends a reading from the default sensor of that type to every registered listener. The type
     * must be added to the shadow first, or there is no default sensor to use.
     */
    private fun inject(type: Int, vararg values: Float) =
        shadowOf(sensors).sendSensorEventToListeners(event(sensors.getDefaultSensor(type), *values))

    @Test
    fun sensorServiceStreamsWhilePairedAndStops() {
        // Registers these five sensor types so that the service finds a default sensor for each.
        listOf(Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY,
            Sensor.TYPE_PRESSURE).forEach { shadowOf(sensors).addSensor(ShadowSensor.newInstance(it)) }
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        pair()
        val start = startedServices().last()
        // Runs the service from the exact intent the app started, so it sees the same action and
        // extras.
        val service = Robolectric.buildService(MelviRiaSensorService::class.java, start).create().startCommand(0, 1)

        assertEquals(77, awaitSent("battery_level")["level"].asInt)
        assertTrue(awaitSent("power_save_state")["enabled"].asBoolean)
        assertFalse(awaitSent("dnd_state")["enabled"].asBoolean)
        inject(Sensor.TYPE_GRAVITY, 0f, 0f, 9.81f)
        // 20 along y is above the shake threshold, so the shake reports dirY 1.
        inject(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 20f, 0f)
        inject(Sensor.TYPE_LIGHT, 123f)
        inject(Sensor.TYPE_PROXIMITY, 0f)
        inject(Sensor.TYPE_PRESSURE, 1000f)
        // The first pressure reading is the baseline, and the drop to 990 gives a positive
        // altitude.
        inject(Sensor.TYPE_PRESSURE, 990f)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        awaitSent("orientation") { it["gz"].asFloat > -9.81f }
        assertEquals(1f, awaitSent("shake_event")["dirY"].asFloat)
        assertEquals(123f, awaitSent("ambient_light")["lux"].asFloat)
        awaitSent("proximity")
        awaitSent("altitude") { it["altitude"].asFloat > 0f }
        assertFalse(awaitSent("screen_state")["on"].asBoolean)
        awaitSent("charging_state") { it["charging"].asBoolean }

        // Tapping the foreground notification opens MainActivity.
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)

        val cameras = app.getSystemService(CameraManager::class.java)
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // The service handles the flashlight too, with the same result as the screen's toggle.
        service.withIntent(Intent(MelviRiaSensorService.ACTION_TOGGLE_FLASHLIGHT)).startCommand(0, 2)
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        assertTrue(awaitSent("flashlight_state")["on"].asBoolean)

        service.withIntent(Intent(MelviRiaSensorService.ACTION_STOP)).startCommand(0, 3)
        // ACTION_STOP makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun listenerForwardsOtherAppsNotificationsOnly() {
        startServer()
        connect()
        awaitSent("pair_request")
        val listener = Robolectric.buildService(MelviRiaNotificationListener::class.java).create().get()
        fun posted(pkg: String) = StatusBarNotification(pkg, pkg, 1, null, 0, 0, Notification(), Process.myUserHandle(), null, 0L)
        // The app's own package is posted first, then another app's.
        listener.onNotificationPosted(posted(app.packageName))
        listener.onNotificationPosted(posted("com.example.chat"))
        awaitSent("notification_event")
        // The socket keeps order, so the app's own notification would have arrived first.
        assertEquals(1, sent("notification_event").size)
    }

    @Test
    fun collectorThrottlesLightDebouncesShakesAndMeasuresAltitudeFromTheFirstReading() {
        startServer()
        val socket = MelviRiaWebSocket()
        socket.connect("127.0.0.1", server.port)
        // The collector gets a socket that is only connected, not paired.
        awaitUntil { socket.connectionState.value == ConnectionState.CONNECTED }
        val collector = SensorCollector(app, socket)
        // Events go straight to the collector and bypass SensorManager, so only the collector's
        // own rules decide what is sent.
        val feed = { type: Int, values: FloatArray -> collector.onSensorChanged(event(ShadowSensor.newInstance(type), *values)) }

        feed(Sensor.TYPE_LIGHT, floatArrayOf(10f))
        feed(Sensor.TYPE_LIGHT, floatArrayOf(20f)) // within a second of the last: dropped
        feed(Sensor.TYPE_LINEAR_ACCELERATION, floatArrayOf(15f, 0f, 0f)) // not above the threshold
        // 16 along z is above the threshold, so one shake with dirZ 1 is sent, while the 15 on the
        // line above is not.
        feed(Sensor.TYPE_LINEAR_ACCELERATION, floatArrayOf(0f, 0f, 16f))
        feed(Sensor.TYPE_LINEAR_ACCELERATION, floatArrayOf(0f, 30f, 0f)) // within the cooldown
        feed(Sensor.TYPE_PRESSURE, floatArrayOf(1000f)) // the baseline: nothing sent
        feed(Sensor.TYPE_PRESSURE, floatArrayOf(990f))
        collector.sendScreenState(true) // the last message: everything before it has arrived
        awaitSent("screen_state")
        socket.disconnect()

        assertEquals(listOf(10f), sent("ambient_light").map { it["lux"].asFloat })
        assertEquals(listOf(1f), sent("shake_event").map { it["dirZ"].asFloat })
        val altitude = sent("altitude").single()
        // 990 / 1000 = 0.99, and 0.99^0.19 ≈ 0.99809, so 1 − that ≈ 0.001908. Then × 44330 ≈ 84.6
        // and × 0.1 ≈ 8.46. Altitude and delta match because both are measured from the first
        // reading.
        val expected = 0.1f * 44330f * (1f - Math.pow(0.99, 0.19).toFloat())
        assertEquals(expected, altitude["altitude"].asFloat, 0.001f)
        assertEquals(expected, altitude["delta"].asFloat, 0.001f)
    }
}
