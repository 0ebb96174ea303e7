/*
 * Checks the paired screen end to end against the server. World fields must reach the status line
 * and the map, and taps and drags must become view_player, player_drag and player_release
 * messages. The toggles must change both their labels and the device. Every test pairs first
 * except the last, which only connects and then broadcasts a raw world_state.
 */
package com.melviria.app

import android.hardware.camera2.CameraManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import com.melviria.app.data.AppPreferences
import com.melviria.app.service.MelviRiaSensorService
import com.melviria.app.viewmodel.PlayerInfo
import com.melviria.app.viewmodel.WorldState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class PairedScreenTest : AppTest() {

    @Test
    fun worldStateIsShown() {
        pair()
        server.raining = true
        server.thundering = true
        server.difficulty = "hard"
        // Both weather flags are set, and the line must read Thunder.
        awaitText("· Thunder · Difficulty hard", substring = true)
        compose.onNode(hasText("Alex") and hasText("Health 20.0 of 20.0 · Food 20 · XP 0")).assertExists()
        compose.onNodeWithText("Steve").assertExists()
        compose.onNodeWithContentDescription("World map").assertIsDisplayed()
        val world = compose.activity.viewModel.worldState.value
        assertEquals(server.mapSize * server.mapSize, world.mapColors.size)
        // mapColors runs row by row, so index 8 × mapSize + 8 is the cell at row 8, column 8.
        assertEquals(0xFF3F76E4.toInt(), world.mapColors[8 * server.mapSize + 8]) // the pond at the centre
    }

    @Test
    fun selectionIsSentAndClearedWhenThePlayerVanishes() {
        pair()
        // A JSON null player becomes Kotlin null, so a cleared selection shows up as null in the
        // list.
        val viewed = { sent("view_player").map { it["player"].let { p -> if (p.isJsonNull) null else p.asString } } }
        awaitText("Alex")
        click("Alex")
        awaitUntil { viewed() == listOf("Alex") }
        // A second tap on the selected row sends null, and a third selects the player again.
        click("Alex")
        awaitUntil { viewed() == listOf("Alex", null) }
        click("Alex")
        awaitUntil { viewed() == listOf("Alex", null, "Alex") }

        // Once the player leaves the server's list, the app sends null and drops its own
        // selection.
        server.players.remove("Alex")
        awaitUntil { viewed() == listOf("Alex", null, "Alex", null) }
        assertEquals(null, compose.activity.viewModel.selectedPlayer.value)
    }

    @Test
    fun draggingAPlayerSendsWorldCoordinatesAndARelease() {
        pair()
        awaitText("Alex")
        // Alex stands at x -4, z 2 on a 16-block map centred on 0/0, so 4 and 10 cells in.
        compose.onNodeWithContentDescription("World map").performTouchInput {
            val cell = width / 16f
            down(Offset(4 * cell, 10 * cell))
            repeat(10) { moveBy(Offset(2f, 0f)) } // past the touch slop, as a finger would
            // The finger moves from 4, 10 cells to 12, 4 cells. With the origin at -8, the last
            // drag must carry x 4 and z -4.
            moveTo(Offset(12 * cell, 4 * cell))
            up()
        }
        // The release ends the gesture, so the last drag received before it holds the final
        // position.
        awaitSent("player_release") { it["player"].asString == "Alex" }
        val drag = sent("player_drag").last()
        assertEquals("Alex", drag["player"].asString)
        assertEquals(4.0, drag["x"].asDouble, 0.01)
        assertEquals(-4.0, drag["z"].asDouble, 0.01)
    }

    @Test
    fun flashlightTurnsTheTorchOnOnlyWhenThereIsACamera() {
        pair()
        // With no camera present, the toggle stays off.
        click("Flashlight off")
        compose.onNodeWithText("Flashlight off").assertExists()

        val cameras = app.getSystemService(CameraManager::class.java)
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        click("Flashlight off")
        compose.onNodeWithText("Flashlight on").assertExists()
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        assertTrue(awaitSent("flashlight_state")["on"].asBoolean)
        // Only one state message arrives, so the attempt without a camera sent none.
        assertEquals(1, sent("flashlight_state").size)
    }

    @Test
    fun cameraAndMicShowTheirState() {
        pair()
        click("Camera off")
        click("Mic off")
        compose.onNodeWithText("Camera on").assertExists()
        compose.onNodeWithText("Mic on").assertExists()
    }

    @Test
    fun sensorsStartOnPairingAndToggle() {
        pair()
        awaitText("Sensors on")
        // Pairing starts the sensor service. The later lists hold only what each toggle started,
        // because startedServices drains its queue.
        assertEquals(MelviRiaSensorService.ACTION_START, startedServices().last().action)

        click("Sensors on")
        awaitSent("sensors_stopped")
        compose.onNodeWithText("Sensors off").assertExists()
        assertEquals(listOf(MelviRiaSensorService.ACTION_STOP), startedServices().map { it.action })
        // The choice is stored in AppPreferences, so a fresh instance reads it back.
        assertFalse(AppPreferences(app).sensorsEnabled)

        click("Sensors off")
        compose.onNodeWithText("Sensors on").assertExists()
        assertEquals(listOf(MelviRiaSensorService.ACTION_START), startedServices().map { it.action })
        assertTrue(AppPreferences(app).sensorsEnabled)
    }

    @Test
    fun missingWorldFieldsTakeTheirDefaults() {
        startServer()
        connect()
        awaitSent("pair_request")
        // The message names only one player. Every other world and player field must come back at
        // its default.
        server.broadcast("""{"type":"world_state","data":{"players":[{"name":"Bob"}]}}""")
        var world = WorldState()
        awaitUntil {
            world = compose.activity.viewModel.worldState.value
            world.players.isNotEmpty()
        }
        assertEquals(WorldState(players = listOf(PlayerInfo("Bob", 0.0, 0.0, 0.0, 0f, 20f, 20f, 20, 0))), world)
    }
}
