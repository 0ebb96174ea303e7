/*
 * Hosts the app's single Compose screen. The view model is built lazily through ViewModelLazy from
 * the activity's store, factory and creation extras. onCreate reads the last recorded crash from
 * the crash_log preferences and passes it, the activity and those preferences to the content.
 */
package com.melviria.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelLazy
import com.melviria.app.viewmodel.MelviRiaViewModel

class MainActivity : ComponentActivity() {

    /**
     * The same lazy view model that the viewModels() delegation builds, from the helper classes.
     */
    val viewModel: MelviRiaViewModel by ViewModelLazy(
        MelviRiaViewModel::class,
        MainActivityViewModelStore(this),
        MainActivityViewModelFactory(this),
        MainActivityCreationExtras(null, this)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MelviRiaApplication's crash handler keeps the last crash here; blank when there is none.
        val prefs = getSharedPreferences("crash_log", MODE_PRIVATE)
        // getString returns a nullable String, so the elvis keeps lastCrash non-null for the
        // content.
        val lastCrash = prefs.getString("last_crash", "") ?: ""
        setContent {
            MainActivityContent(lastCrash, this, prefs)
        }
    }
}
