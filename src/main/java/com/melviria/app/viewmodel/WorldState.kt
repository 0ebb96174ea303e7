/*
 * Holds world time, weather, difficulty, map colors, size and center, and players; every field has
 * a default, so WorldState() is valid.
 */
package com.melviria.app.viewmodel

data class WorldState(
    val time: Long = 6000,
    val raining: Boolean = false,
    val thundering: Boolean = false,
    val difficulty: String = "normal",
    val mapColors: List<Int> = emptyList(),
    val mapSize: Int = 0,
    val centerX: Int = 0,
    val centerZ: Int = 0,
    val players: List<PlayerInfo> = emptyList(),
)
