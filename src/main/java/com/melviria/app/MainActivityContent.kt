/*
 * Wraps the main activity's surface in MelviRiaTheme and passes lastCrash, the activity and prefs
 * through unchanged.
 */
package com.melviria.app

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import com.melviria.app.ui.theme.MelviRiaTheme

@Composable
fun MainActivityContent(
    lastCrash: String,
    activity: MainActivity,
    prefs: SharedPreferences
) {
    MelviRiaTheme {
        MainActivitySurface(lastCrash, activity, prefs)
    }
}
