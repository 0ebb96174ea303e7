/*
 * Draws the connection screen and switches its panels on connectionState. DISCONNECTED shows the
 * Connect button, CONNECTING shows a Connecting… line, CONNECTED shows the pairing panel and
 * TAKEOVER_AVAILABLE shows the takeover choice. The host field writes straight to the view model.
 * The port field edits a local text, remembered with the port as its key, and PortInputHandler
 * filters each edit before the port changes. A new port from the view model, such as a chosen
 * saved server, resets that text, while clearing the field keeps it empty. Any lastError shows in
 * every state, and saved servers are listed only while disconnected.
 */
package com.melviria.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.melviria.app.network.ConnectionState
import com.melviria.app.viewmodel.MelviRiaViewModel

/**
 * Everything before pairing: server address, connect, the pairing and takeover panels and the
 * saved servers.
 */
@Composable
fun ConnectionScreen(viewModel: MelviRiaViewModel) {
    // This stays a State object rather than a delegated value, because the button and pairing
    // panels receive it and read its value themselves.
    val serverInfo = viewModel.serverInfo.collectAsState()
    val state by viewModel.connectionState.collectAsState()
    val lastError by viewModel.lastError.collectAsState()
    val savedServers by viewModel.savedServers.collectAsState()
    // The field's own text, so that it can be empty while the view model keeps the last port.
    val portText = remember(serverInfo.value.port) { mutableStateOf(serverInfo.value.port.toString()) }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("MelviRia", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = serverInfo.value.host,
            onValueChange = { viewModel.updateServerInfo(host = it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Host") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        Spacer(Modifier.height(8.dp))
        // The field shows portText, and PortInputHandler decides which edits reach both that text
        // and the view model's port.
        OutlinedTextField(
            value = portText.value,
            onValueChange = PortInputHandler(viewModel, portText),
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Port") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        Spacer(Modifier.height(16.dp))
        // Shown only while DISCONNECTED, so the button animates away once a connection starts.
        AnimatedVisibility(state == ConnectionState.DISCONNECTED) {
            with(ConnectionScreenButtonContent(serverInfo, viewModel)) { ButtonContent() }
        }
        if (state == ConnectionState.CONNECTING) Text("Connecting…")
        // An error stays visible in every state until the view model sets lastError back to null.
        lastError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp))
        }
        AnimatedVisibility(state == ConnectionState.CONNECTED) {
            ConnectionAnimatedContent(serverInfo, viewModel)
        }
        AnimatedVisibility(state == ConnectionState.TAKEOVER_AVAILABLE) {
            TakeoverContent(viewModel)
        }
        // Both conditions are needed. The list is hidden while connecting, pairing or taking over,
        // and no heading is drawn for an empty list.
        if (state == ConnectionState.DISCONNECTED && savedServers.isNotEmpty()) {
            Spacer(Modifier.height(24.dp))
            Text("Saved servers", style = MaterialTheme.typography.titleSmall)
            savedServers.forEach { server ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The name takes the row's remaining width, so its whole text area is a tap
                    // target for connectToSaved, with the Remove button at the end.
                    Text(
                        server.name,
                        modifier = Modifier.weight(1f).clickable { viewModel.connectToSaved(server) }
                            .padding(vertical = 12.dp),
                    )
                    TextButton(onClick = { viewModel.removeSavedServer(server) }) { Text("Remove") }
                }
            }
        }
    }
}

/**
 * Offered when another device holds the pairing. Disconnect backs out and Take over asks the view
 * model to confirm the takeover. weight(1f) on both buttons gives each an equal half of the row.
 */
@Composable
private fun TakeoverContent(viewModel: MelviRiaViewModel) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(8.dp))
        Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
            Text(
                "Another device is paired with this server",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        }
        Spacer(Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = disconnectAction(viewModel), modifier = Modifier.weight(1f)) {
                Text("Disconnect")
            }
            Button(onClick = confirmTakeoverAction(viewModel), modifier = Modifier.weight(1f)) {
                Text("Take over")
            }
        }
    }
}
