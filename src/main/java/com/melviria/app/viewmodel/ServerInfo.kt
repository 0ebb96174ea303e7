/*
 * Holds host, port and pair code, defaulting to empty strings and 25566.
 */
package com.melviria.app.viewmodel

data class ServerInfo(
    val host: String = "",
    val port: Int = 25566,
    val pairCode: String = "",
)
