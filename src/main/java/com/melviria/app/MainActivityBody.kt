/*
 * Lays out the activity's content: an optional crash banner above whichever screen suits the
 * connection state, with PairedScreen for PAIRED and ConnectionScreen for every other state. It
 * takes the view model from the activity and follows connectionState as Compose state, so the
 * chosen screen changes with it. Each message on the notification flow is shown as a long toast.
 */
package com.melviria.app

import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melviria.app.network.ConnectionState
import com.melviria.app.ui.screens.ConnectionScreen
import com.melviria.app.ui.screens.PairedScreen

@Composable
fun MainActivityBody(
    lastCrash: String,
    activity: MainActivity,
    prefs: SharedPreferences
) {
    val viewModel = activity.viewModel
    // Seeded once from lastCrash; later recompositions keep this local value, which lets Dismiss
    // hide the banner at once.
    var crash by remember { mutableStateOf(lastCrash) }
    val state by viewModel.connectionState.collectAsState()

    // Server notifications are shown as they arrive, for as long as this body is on screen.
    LaunchedEffect(viewModel) {
        // Keyed on the view model, so collection restarts only for a different view model and
        // stops when the body leaves composition.
        viewModel.notification.collect { Toast.makeText(activity, it, Toast.LENGTH_LONG).show() }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        if (crash.isNotBlank()) {
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.errorContainer,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text("The app crashed last time", style = MaterialTheme.typography.titleMedium)
                    // A long stack trace is cut to eight lines.
                    Text(crash, style = MaterialTheme.typography.bodySmall, maxLines = 8)
                    // Removing the stored crash keeps the banner from returning on the next
                    // launch, and clearing the local copy hides it now.
                    TextButton(onClick = {
                        prefs.edit().remove("last_crash").apply()
                        crash = ""
                    }) {
                        Text("Dismiss")
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        if (state == ConnectionState.PAIRED) PairedScreen(viewModel) else ConnectionScreen(viewModel)
    }
}
