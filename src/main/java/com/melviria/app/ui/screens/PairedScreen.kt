/*
 * Draws the paired view from the view model's flows: a time and weather line, a square world map
 * with a dot for each player, a list of players and the phone's four toggles. A tap on a list row
 * or on a dot goes through select, so tapping the selected player a second time clears the choice.
 * Dragging a dot streams world coordinates to dragPlayer and ends with releasePlayer. Drawing, hit
 * tests and drags all measure from the same north-west origin, so they agree on where each player
 * is.
 */
package com.melviria.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.melviria.app.viewmodel.MelviRiaViewModel
import com.melviria.app.viewmodel.PlayerInfo
import com.melviria.app.viewmodel.WorldState

/**
 * Shown once PAIRED: the world that the server sends, its players, and the phone's controls.
 */
@Composable
fun PairedScreen(viewModel: MelviRiaViewModel) {
    val world by viewModel.worldState.collectAsState()
    val selected by viewModel.selectedPlayer.collectAsState()
    val flashlightOn by viewModel.flashlightOn.collectAsState()
    val cameraEnabled by viewModel.cameraEnabled.collectAsState()
    val micEnabled by viewModel.micEnabled.collectAsState()
    val sensorsEnabled by viewModel.sensorsEnabled.collectAsState()
    // Tapping the selected player again clears the selection.
    val select = { name: String? -> viewModel.selectPlayer(if (name == selected) null else name) }

    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Text("Paired", style = MaterialTheme.typography.headlineMedium)
        // Thunder wins over rain, so a world with both flags set reads Thunder.
        val weather = if (world.thundering) "Thunder" else if (world.raining) "Rain" else "Clear"
        Text("Time ${world.time} · $weather · Difficulty ${world.difficulty}")
        Spacer(Modifier.height(12.dp))
        // This guard keeps the map's cell maths from dividing by a zero size. Without a map, the
        // players are still listed.
        if (world.mapSize > 0) WorldMap(world, selected, viewModel, select)
        Spacer(Modifier.height(12.dp))
        world.players.forEach { p ->
            val rowColor = if (p.name == selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent
            Column(
                Modifier.fillMaxWidth().background(rowColor).clickable { select(p.name) }.padding(8.dp)
            ) {
                Text(p.name, style = MaterialTheme.typography.titleMedium)
                Text("Health ${p.health} of ${p.maxHealth} · Food ${p.food} · XP ${p.xp}")
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ToggleButton("Flashlight", flashlightOn, Modifier.weight(1f)) { viewModel.toggleFlashlight() }
            ToggleButton("Camera", cameraEnabled, Modifier.weight(1f)) { viewModel.toggleCamera() }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ToggleButton("Mic", micEnabled, Modifier.weight(1f)) { viewModel.toggleMic() }
            ToggleButton("Sensors", sensorsEnabled, Modifier.weight(1f)) { viewModel.toggleSensors() }
        }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = DisconnectAction(viewModel), modifier = Modifier.fillMaxWidth()) {
            Text("Disconnect")
        }
    }
}

@Composable
private fun ToggleButton(label: String, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val text = "$label ${if (on) "on" else "off"}"
    if (on) Button(onClick = onClick, modifier = modifier) { Text(text) }
    else OutlinedButton(onClick = onClick, modifier = modifier) { Text(text) }
}

/**
 * mapSize × mapSize cells, one cell a block, row by row from the north-west corner; the map is
 * centred on centerX/centerZ. A player is a dot at its x/z.
 */
@Composable
private fun WorldMap(
    world: WorldState,
    selected: String?,
    viewModel: MelviRiaViewModel,
    select: (String?) -> Unit,
) {
    // Read through State, so the gesture handlers see the latest world without restarting.
    val currentWorld by rememberUpdatedState(world)
    val currentSelect by rememberUpdatedState(select)
    Canvas(
        Modifier.fillMaxWidth().aspectRatio(1f)
            .semantics { contentDescription = "World map" }
            .pointerInput(Unit) {
                // A tap picks the nearest dot within 24 dp. A miss gives null, which clears any
                // selection through select.
                detectTapGestures { pos ->
                    currentSelect(currentWorld.playerAt(pos, size.width.toFloat() / currentWorld.mapSize, 24.dp.toPx()))
                }
            }
            .pointerInput(Unit) {
                // Holds the player picked when the drag started for the rest of that gesture. A
                // drag that begins away from every dot keeps null and sends nothing.
                var dragged: String? = null
                // Used for both end and cancel: it releases the dragged player, if there is one,
                // then forgets it.
                val release = { dragged?.let(viewModel::releasePlayer); dragged = null }
                detectDragGestures(
                    onDragStart = { pos ->
                        dragged = currentWorld.playerAt(pos, size.width.toFloat() / currentWorld.mapSize, 24.dp.toPx())
                    },
                    onDragEnd = release,
                    onDragCancel = release,
                ) { change, _ ->
                    val name = dragged ?: return@detectDragGestures
                    change.consume()
                    val w = currentWorld
                    val cell = size.width.toDouble() / w.mapSize
                    // Pixels turn back into world coordinates by dividing by the cell width and
                    // adding the origin. On a 16-cell map centred on 0/0 the origin is -8, so a
                    // finger at 12 and 4 cells sends x 4 and z -4.
                    viewModel.dragPlayer(name, w.originX + change.position.x / cell, w.originZ + change.position.y / cell)
                }
            }
    ) {
        // One cell per block across the canvas width. The canvas is square, so the same cell size
        // serves both axes.
        val cell = size.width / world.mapSize
        // take() ignores any colours past mapSize², and a shorter list leaves the remaining cells
        // undrawn. Index i is row i / mapSize and column i % mapSize, so on a 16-cell map index
        // 136 is row 8, column 8.
        world.mapColors.take(world.mapSize * world.mapSize).forEachIndexed { i, argb ->
            drawRect(
                Color(argb),
                topLeft = Offset((i % world.mapSize) * cell, (i / world.mapSize) * cell),
                size = Size(cell, cell),
            )
        }
        world.players.forEach { p ->
            val center = world.dot(p, cell)
            drawCircle(Color(0xFFFFEB3B), radius = 6.dp.toPx(), center = center)
            // The selected player gets a ring, drawn after its dot so the ring sits on top.
            if (p.name == selected) drawCircle(Color.White, radius = 10.dp.toPx(), center = center, style = Stroke(3.dp.toPx()))
        }
    }
}

/** The world x/z of the map's north-west corner. */
private val WorldState.originX get() = centerX - mapSize / 2
/**
 * mapSize is an Int, so the half rounds down for an odd size. A size of 15 gives 7, which puts the
 * centre block in the middle cell.
 */
private val WorldState.originZ get() = centerZ - mapSize / 2

/** Where a player's dot lies on a map whose cells are cell pixels wide. */
private fun WorldState.dot(p: PlayerInfo, cell: Float) = Offset(
    ((p.x - originX) * cell).toFloat(),
    ((p.z - originZ) * cell).toFloat(),
)

/** The player whose dot is nearest to pos, if it lies within radius. */
private fun WorldState.playerAt(pos: Offset, cell: Float, radius: Float): String? =
    players.map { it.name to (dot(it, cell) - pos).getDistance() }
        .filter { it.second <= radius }
        .minByOrNull { it.second }?.first
