package com.melviria.app.service

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.google.gson.JsonObject

/**
 * Forwards a notification event over the shared WebSocket whenever
 * another app posts a notification. Our own package is excluded.
 */
class MelviRiaNotificationListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) return

        // Exclude our own notifications
        if (sbn.packageName == applicationContext.packageName) return

        // Only forward if a WebSocket is available
        val ws = ServiceLocator.webSocket ?: return

        Log.d(TAG, "Notification from ${sbn.packageName}")
        // Only the fact that a notification arrived is sent. The package name goes to the log
        // alone.
        ws.sendSensorData("notification_event", JsonObject())
    }

    companion object {
        private const val TAG = "NotifListener"
    }
}
