package com.melviria.app.service

import com.melviria.app.network.MelviRiaWebSocket

/**
 * Simple static service locator to share the WebSocket connection
 * across components such as the notification listener service.
 */
object ServiceLocator {
    /**
     * Stays null until assigned, and readers must treat null as no connection.
     */
    var webSocket: MelviRiaWebSocket? = null
}
