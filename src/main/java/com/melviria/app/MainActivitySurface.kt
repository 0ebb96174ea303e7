/*
 * Fills the whole screen with a Material3 Surface and renders MainActivityBody inside it with the
 * same three arguments.
 */
package com.melviria.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun MainActivitySurface(
    lastCrash: String,
    activity: MainActivity,
    prefs: SharedPreferences
) {
    // The colour comes from the enclosing MaterialTheme, so it follows whatever theme the caller
    // wraps around this composable.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        MainActivityBody(lastCrash, activity, prefs)
    }
}
