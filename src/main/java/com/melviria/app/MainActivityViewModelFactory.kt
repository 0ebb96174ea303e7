/*
 * As a zero-argument function, this returns the activity's default ViewModelProvider.Factory each
 * time it is invoked.
 */
package com.melviria.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

// Helper classes for viewModels delegation
class MainActivityViewModelFactory(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    /**
     * No factory is cached here, so every call reads the activity's current default.
     */
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
