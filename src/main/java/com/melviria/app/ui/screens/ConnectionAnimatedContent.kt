/*
 * Renders the pairing step: a notice, a six-digit code field, Disconnect and Pair buttons, and a
 * hint about the in-game command. The code field shows pairCode from the ServerInfo state and
 * sends edits to the view model's updateServerInfo, so the text changes only after that state
 * updates. The button callbacks come from small factory functions that wrap the view model in
 * PairAction or DisconnectAction. The label composables hold the fixed strings.
 */
package com.melviria.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melviria.app.viewmodel.ServerInfo
import com.melviria.app.viewmodel.MelviRiaViewModel

/**
 * This is an extension on AnimatedVisibilityScope, so it can only be called inside an
 * AnimatedVisibility content block. serverInfo is passed as State and read through value in the
 * body, so each change to it recomposes this content.
 */
@Composable
internal fun AnimatedVisibilityScope.ConnectionAnimatedContent(
    serverInfo: State<ServerInfo>,
    viewModel: MelviRiaViewModel,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
                        Spacer(Modifier.height(8.dp))
                        Surface(
                            shape = RoundedCornerShape(10.dp),
                            color = MaterialTheme.colorScheme.secondaryContainer,
                        ) {
                            pairingNoticeContent()
                        }
                        Spacer(Modifier.height(16.dp))
                        // Copies the current text style and overrides only size, weight, letter
                        // spacing and alignment, so the digits show large, bold, spaced and
                        // centred while other inherited settings stay.
                        val codeStyle = LocalTextStyle.current.copy(
                            fontSize = 20.sp, fontWeight = FontWeight.Bold,
                            letterSpacing = 4.sp, textAlign = TextAlign.Center,
                        )
                        // The field is controlled: its value comes from view-model state and the
                        // change handler never sets it directly, so a rejected edit leaves the
                        // shown text as it was. The number keyboard only shapes the soft keyboard,
                        // and pairCodeChange does the digit check.
                        OutlinedTextField(
                            value = serverInfo.value.pairCode,
                            onValueChange = pairCodeChange(viewModel),
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = codeStyle,
                            label = { pairCodeLabel() },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                        )
                        Spacer(Modifier.height(16.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Both buttons take weight 1f, so they split the row width equally
                            // after the 12 dp gap.
                            OutlinedButton(
                                onClick = disconnectButtonClick(viewModel),
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(12.dp),
                            ) {
                                disconnectActionLabel()
                            }
                            Button(
                                onClick = pairButtonClick(viewModel),
                                modifier = Modifier.weight(1f),
                                // only a complete six-digit code can be submitted
                                enabled = serverInfo.value.pairCode.length == 6,
                                shape = RoundedCornerShape(12.dp),
                            ) {
                                pairActionLabel()
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        Text("Run /melviria pair in-game to get a code",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center)
                    }
}

/**
 * The notice sits on the secondaryContainer surface above, so it uses the matching
 * onSecondaryContainer colour, and the padding sets the notice's inner margins.
 */
@Composable
internal fun pairingNoticeContent() {
    Text(
        "Connected — enter the pairing code",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        color = MaterialTheme.colorScheme.onSecondaryContainer,
    )
}

@Composable
internal fun pairCodeLabel() {
    Text("Pairing code")
}

@Composable
internal fun disconnectActionLabel() {
    Text("Disconnect")
}

@Composable
internal fun pairActionLabel() {
    Text("Pair")
}

/**
 * Keeps at most six digits; any other edit is dropped, so the field keeps the previous code.
 */
internal fun pairCodeChange(viewModel: MelviRiaViewModel): (String) -> Unit = {
    if (it.length <= 6 && it.all { c -> c.isDigit() }) viewModel.updateServerInfo(pairCode = it)
}

/**
 * Returns the PairAction object itself as the click handler, so PairAction must be usable as a ()
 * -> Unit. A new instance is made each time this runs during composition.
 */
internal fun pairButtonClick(viewModel: MelviRiaViewModel): () -> Unit = PairAction(viewModel)

/**
 * Follows the same pattern for the Disconnect button, wrapping the view model in DisconnectAction.
 */
internal fun disconnectButtonClick(viewModel: MelviRiaViewModel): () -> Unit = DisconnectAction(viewModel)
