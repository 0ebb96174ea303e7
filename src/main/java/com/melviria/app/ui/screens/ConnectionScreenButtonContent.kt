/*
 * Renders a full-width, 48dp-tall Connect button whose click handler is built from the view model
 * by ConnectionButtonOnClick, and whose enabled flag is read from the shared server-info state.
 */
package com.melviria.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melviria.app.viewmodel.ServerInfo
import com.melviria.app.viewmodel.MelviRiaViewModel

internal class ConnectionScreenButtonContent(
    private val serverInfo: State<ServerInfo>,
    private val viewModel: MelviRiaViewModel
) {
    @Composable
    fun AnimatedVisibilityScope.ButtonContent() {
        // serverInfo.value is read during composition, so the button enables or disables as the
        // host changes. A host made only of spaces counts as blank and keeps the button disabled.
        Button(
            onClick = ConnectionButtonOnClick(viewModel),
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = !serverInfo.value.host.isBlank(),
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("Connect")
        }
    }
}
