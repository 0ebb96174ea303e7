/*
 * On each call, this returns the activity's own ViewModelStore, so view models created through it
 * live there.
 */
package com.melviria.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class MainActivityViewModelStore(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
