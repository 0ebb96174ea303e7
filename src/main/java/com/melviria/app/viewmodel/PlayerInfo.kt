/*
 * Holds one player's name, position, yaw, health, food and xp.
 */
package com.melviria.app.viewmodel

data class PlayerInfo(
    val name: String,
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float,
    val health: Float,
    val maxHealth: Float,
    val food: Int,
    val xp: Int,
)
