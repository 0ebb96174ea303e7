/*
 * Runs a foreground service that, on a start action, starts a SensorCollector over the shared
 * WebSocket and reports device states as typed JSON messages. Those states are screen on/off, Do
 * Not Disturb, battery saver, charging, flashlight and new screenshots. Broadcast receivers and a
 * MediaStore observer react to events, while a runnable on the main looper polls Do Not Disturb,
 * power save and charging every two seconds and force-resends them on every fifth run. The last
 * sent values are cached in nullable fields, where null means unknown so the next check sends.
 * startSensors must run before anything is reported; a repeated start tears down and re-registers
 * everything, and onDestroy releases it all.
 */
package com.melviria.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.MediaStore
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.gson.JsonObject
import com.melviria.app.MainActivity
import com.melviria.app.network.ConnectionState
import com.melviria.app.network.MelviRiaWebSocket
import com.melviria.app.sensor.SensorCollector

/**
 * Foreground service that collects sensor data and sends it via WebSocket.
 * Runs as a foreground service with a persistent notification.
 */
class MelviRiaSensorService : Service() {

    companion object {
        private const val TAG = "SensorService"
        private const val CHANNEL_ID = "melviria_sensors"
        private const val NOTIFICATION_ID = 1001
        /**
         * Delay between two runs of featureStatePollRunnable; five runs make the roughly
         * ten-second forced resend.
         */
        private const val DND_CHECK_INTERVAL_MS = 2000L

        const val ACTION_START = "com.melviria.START_SENSORS"
        const val ACTION_STOP = "com.melviria.STOP_SENSORS"
        const val ACTION_TOGGLE_FLASHLIGHT = "com.melviria.TOGGLE_FLASHLIGHT"
    }

    /**
     * Replaced with a new instance on each start and null before the first one, so the safe calls
     * through it do nothing until then.
     */
    private var sensorCollector: SensorCollector? = null
    /**
     * Acquired once on the first start and reused across restarts; released only in onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Flipped only after setTorchMode succeeds, so it follows what this service set; onDestroy
     * reads it to turn the torch off.
     */
    private var flashlightOn = false

    private val mainHandler = Handler(Looper.getMainLooper())

    // Track last known feature states to send on change
    private var lastDndState: Boolean? = null
    private var lastPowerSaveState: Boolean? = null
    private var lastChargingState: Boolean? = null
    /**
     * Becomes true after the first completed start and decides both whether startSensors must tear
     * down old registrations and whether startForeground is called.
     */
    private var sensorsStarted = false
    /**
     * Reset to 0 on each start, so the first poll sees 1 and forced resends happen at counts 5,
     * 10, 15 and so on.
     */
    private var pollCounter = 0

    /**
     * No caching here: every screen on/off broadcast is forwarded to the collector.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> sensorCollector?.sendScreenState(false)
                Intent.ACTION_SCREEN_ON -> sensorCollector?.sendScreenState(true)
            }
        }
    }

    /**
     * Connect/disconnect broadcasts only clear the cached value, so the next battery-changed
     * broadcast or poll sends the state even if it looks unchanged; battery-changed broadcasts
     * compute and send it directly.
     */
    private val chargingReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_POWER_CONNECTED,
                Intent.ACTION_POWER_DISCONNECTED -> {
                    // Used only in the log line; the state actually sent comes from the battery
                    // status.
                    val isCharging = intent.action == Intent.ACTION_POWER_CONNECTED
                    Log.i(TAG, "Charging broadcast received: action=${intent.action} charging=$isCharging")
                    lastChargingState = null // Reset cache to force re-check
                }
                Intent.ACTION_BATTERY_CHANGED -> {
                    val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                    val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                    // Charging follows the status extra, not the plug type: a plugged-in phone
                    // with status FULL counts as charging, and the plugged value is only logged.
                    val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL
                    Log.i(TAG, "Battery changed: status=$status plugged=$plugged charging=$isCharging")
                    // The cache is updated only when trySend succeeded, so a change seen while not
                    // paired is sent again on the next broadcast or poll.
                    if (lastChargingState != isCharging) {
                        val sent = trySend("charging_state", JsonObject().apply {
                            addProperty("charging", isCharging)
                        })
                        if (sent) {
                            lastChargingState = isCharging
                            Log.i(TAG, "Charging state sent from receiver: $isCharging")
                        }
                    }
                }
            }
        }
    }

    // Periodic poll for DND, power save, and charging state changes
    private val featureStatePollRunnable = object : Runnable {
        override fun run() {
            pollCounter++
            // Every 5th poll (every ~10s), force-send all feature states
            val forceResend = pollCounter % 5 == 0
            checkDndState(forceResend)
            checkPowerSaveState(forceResend)
            checkChargingState(forceResend)
            // Reschedules itself indefinitely; only the removeCallbacks calls in startSensors and
            // onDestroy end the loop.
            mainHandler.postDelayed(this, DND_CHECK_INTERVAL_MS)
        }
    }

    /**
     * Non-null while an observer is registered.
     */
    private var screenshotObserver: ContentObserver? = null
    /**
     * Milliseconds of the last reported screenshot; starting at 0 lets the first change pass the
     * two-second debounce.
     */
    private var lastScreenshotTime = 0L

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts a notification on CHANNEL_ID.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which a sticky restart can deliver, matches no branch, so sensors stay
        // off until a new ACTION_START arrives.
        when (intent?.action) {
            ACTION_START -> startSensors()
            ACTION_STOP -> stopSelf()
            ACTION_TOGGLE_FLASHLIGHT -> toggleFlashlight()
        }
        return START_STICKY
    }

    private fun startSensors() {
        val webSocket = ServiceLocator.webSocket
        // Without a socket there is nothing to send to, so the service stops before ever entering
        // the foreground.
        if (webSocket == null) {
            stopSelf()
            return
        }

        // Clean up previous state before re-registering
        if (sensorsStarted) {
            // The same receiver objects are registered again below, so they must be unregistered
            // first; unregisterReceiver throws for an unregistered receiver, hence the swallowed
            // exceptions.
            Log.i(TAG, "Sensors already running, cleaning up before restart")
            sensorCollector?.stop()
            mainHandler.removeCallbacks(featureStatePollRunnable)
            try { unregisterReceiver(screenReceiver) } catch (_: Exception) {}
            try { unregisterReceiver(chargingReceiver) } catch (_: Exception) {}
            stopScreenshotObserver()
        }

        sensorCollector = SensorCollector(this, webSocket)
        sensorCollector?.start()

        // Register screen on/off receiver
        val screenFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        registerReceiver(screenReceiver, screenFilter)

        // Register charging state receiver
        val chargingFilter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(Intent.ACTION_BATTERY_CHANGED)
        }
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery intent to
        // chargingReceiver right away.
        registerReceiver(chargingReceiver, chargingFilter)

        // Start periodic feature state polling (DND + power save + charging state)
        lastDndState = null
        lastPowerSaveState = null
        lastChargingState = null
        pollCounter = 0
        // Clearing the caches makes the first poll send all three states; post without delay runs
        // that poll on the next main-loop turn.
        mainHandler.post(featureStatePollRunnable)

        // Start screenshot detection via MediaStore observer
        startScreenshotObserver()

        // Wake lock to keep sensors active
        if (wakeLock == null) {
            // The null check keeps a single wake lock across restarts; acquire() without a timeout
            // holds it until onDestroy.
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "MelviRia::SensorWakeLock"
            ).apply { acquire() }
        }

        // Only the first start enters the foreground; restarts keep the notification already
        // shown.
        if (!sensorsStarted) {
            val notification = buildNotification("MelviRia sensors active")
            startForeground(NOTIFICATION_ID, notification)
        }

        sensorsStarted = true
        Log.i(TAG, "Sensor service started")
    }

    /**
     * Uses the first camera id only and reports the new state through the collector after a
     * successful switch; with no collector the torch still changes but nothing is sent.
     */
    fun toggleFlashlight() {
        try {
            val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // An empty camera list throws here and is caught below, leaving the flag unchanged.
            val cameraId = cameraManager.cameraIdList[0]
            cameraManager.setTorchMode(cameraId, !flashlightOn)
            flashlightOn = !flashlightOn
            sensorCollector?.sendFlashlightState(flashlightOn)
        } catch (e: Exception) {
            Log.e(TAG, "Flashlight toggle failed: ${e.message}")
        }
    }

    /**
     * Undoes startSensors; each unregister is wrapped because it throws when the receiver was
     * never registered, as when ACTION_STOP arrives before any start.
     */
    override fun onDestroy() {
        sensorCollector?.stop()
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        try { unregisterReceiver(screenReceiver) } catch (_: Exception) {}
        try { unregisterReceiver(chargingReceiver) } catch (_: Exception) {}
        mainHandler.removeCallbacks(featureStatePollRunnable)
        stopScreenshotObserver()
        sensorsStarted = false
        // The torch is switched off only when this service last turned it on.
        if (flashlightOn) {
            try {
                val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
                cameraManager.setTorchMode(cameraManager.cameraIdList[0], false)
            } catch (_: Exception) {}
        }
        super.onDestroy()
        Log.i(TAG, "Sensor service stopped")
    }

    /**
     * Binding is not supported; the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        // Low importance keeps the persistent notification quiet.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "MelviRia Sensors",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows when MelviRia is collecting sensor data"
        }
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        // Tapping the notification opens MainActivity; request code 0 and FLAG_IMMUTABLE fix the
        // intent as built here.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        // setOngoing keeps the notification from being swiped away while the service runs.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("MelviRia")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    /** Returns true if we're connected and paired enough to send sensor data */
    private fun isWebSocketReady(): Boolean {
        val ws = ServiceLocator.webSocket ?: return false
        // Only the PAIRED state counts as ready; every other connection state returns false.
        return ws.connectionState.value == ConnectionState.PAIRED
    }

    /** Safely sends sensor data if the WebSocket is ready. Returns true if sent. */
    private fun trySend(type: String, data: JsonObject): Boolean {
        // Callers see false and leave their cache untouched, which is what makes them retry on the
        // next check.
        if (!isWebSocketReady()) return false
        ServiceLocator.webSocket?.sendSensorData(type, data)
        return true
    }

    /**
     * Checks if Do Not Disturb is active and sends state change over the WebSocket.
     * Called on every poll cycle, but only sends when state changes (unless forced).
     */
    private fun checkDndState(force: Boolean) {
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Any filter other than INTERRUPTION_FILTER_ALL, such as priority-only, alarms-only or
            // none, is reported as DND enabled.
            val isDndActive = nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
            if (force || lastDndState != isDndActive) {
                val sent = trySend("dnd_state", JsonObject().apply {
                    addProperty("enabled", isDndActive)
                })
                if (sent) {
                    lastDndState = isDndActive
                    Log.d(TAG, "DND state sent: $isDndActive")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to check DND state: ${e.message}")
        }
    }

    /**
     * Checks if Battery Saver is active and sends state change over the WebSocket.
     * Called on every poll cycle, but only sends when state changes (unless forced).
     */
    private fun checkPowerSaveState(force: Boolean) {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            val isPowerSaveMode = pm.isPowerSaveMode
            if (force || lastPowerSaveState != isPowerSaveMode) {
                val sent = trySend("power_save_state", JsonObject().apply {
                    addProperty("enabled", isPowerSaveMode)
                })
                if (sent) {
                    lastPowerSaveState = isPowerSaveMode
                    Log.d(TAG, "Power save state sent: $isPowerSaveMode")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to check power save state: ${e.message}")
        }
    }

    /**
     * Checks if the device is charging and sends state change over the WebSocket.
     * Called on every poll cycle, but only sends when state changes (unless forced).
     */
    private fun checkChargingState(force: Boolean) {
        try {
            // Passing a null receiver registers nothing and just returns the last sticky battery
            // intent; a null result yields status -1, which reads as not charging.
            val batteryStatus = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val plugged = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
            val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
            Log.i(TAG, "Charging poll: status=$status plugged=$plugged charging=$isCharging last=$lastChargingState force=$force")
            if (force || lastChargingState != isCharging) {
                val sent = trySend("charging_state", JsonObject().apply {
                    addProperty("charging", isCharging)
                })
                if (sent) {
                    lastChargingState = isCharging
                    Log.i(TAG, "Charging state sent: $isCharging")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to check charging state: ${e.message}")
        }
    }

    /**
     * Watches the MediaStore for new screenshots.
     * Detects new images whose name or path mentions "screenshot" and sends a screenshot event.
     */
    private fun startScreenshotObserver() {
        // Callbacks are delivered on mainHandler, so the MediaStore query below runs on the main
        // thread.
        screenshotObserver = object : ContentObserver(mainHandler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                super.onChange(selfChange, uri)
                val now = System.currentTimeMillis()
                // Debounce: ignore changes within 2 seconds of last screenshot
                if (now - lastScreenshotTime < 2000) return

                // Check if a recently added image looks like a screenshot
                if (checkRecentScreenshot(now)) {
                    // Example: a screenshot reported at 10.0 s suppresses changes until 12.0 s;
                    // the time is stored only when a screenshot is found, so other image changes
                    // do not extend the window.
                    lastScreenshotTime = now
                    ServiceLocator.webSocket?.sendSensorData("screenshot_taken", JsonObject())
                    Log.d(TAG, "Screenshot detected")
                }
            }
        }
        try {
            // notifyForDescendants is true so changes to individual image URIs under the
            // collection also trigger onChange.
            contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                screenshotObserver!!
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to register screenshot observer: ${e.message}")
        }
    }

    /**
     * Queries MediaStore for the most recent image and checks if it's a screenshot.
     */
    private fun checkRecentScreenshot(now: Long): Boolean {
        return try {
            val projection = arrayOf(
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.RELATIVE_PATH,
                MediaStore.Images.Media.DATE_ADDED
            )
            val selection = "${MediaStore.Images.Media.DATE_ADDED} > ?"
            // DATE_ADDED is in seconds, hence the division: now = 100,000 ms gives 100 s and a
            // threshold of 95, so images added at 96 to 100 s match.
            val selectionArgs = arrayOf(((now / 1000) - 5).toString()) // last 5 seconds
            // Newest first, and only the first row is examined, so just the most recent image in
            // the window decides.
            val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"

            contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, sortOrder
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Indexes follow the projection order; a null name or path becomes empty and
                    // so cannot match, and lowercasing makes the match case-insensitive.
                    val displayName = cursor.getString(0)?.lowercase() ?: ""
                    val relativePath = cursor.getString(1)?.lowercase() ?: ""
                    displayName.contains("screenshot") || relativePath.contains("screenshot")
                } else false
            } ?: false
        } catch (e: Exception) {
            Log.w(TAG, "Screenshot check failed: ${e.message}")
            false
        }
    }

    private fun stopScreenshotObserver() {
        // Does nothing when no observer is set; clearing the field lets a later start register a
        // fresh one.
        screenshotObserver?.let {
            try {
                contentResolver.unregisterContentObserver(it)
            } catch (_: Exception) {}
        }
        screenshotObserver = null
    }
}
