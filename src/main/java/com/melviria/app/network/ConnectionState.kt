package com.melviria.app.network

/**
 * WebSocket connection state for UI observation.
 */
enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    /**
     * PAIRED follows pair_accepted. TAKEOVER_AVAILABLE follows takeover_prompt, answered by
     * takeover_confirm.
     */
    PAIRED,
    TAKEOVER_AVAILABLE
}
