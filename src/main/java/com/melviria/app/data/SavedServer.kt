/*
 * Identifies a server by host and port; name defaults to "host:port".
 */
package com.melviria.app.data

data class SavedServer(
    val host: String,
    val port: Int,
    val name: String = "$host:$port"
)
