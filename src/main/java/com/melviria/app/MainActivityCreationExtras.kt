/*
 * Supplies CreationExtras for view model creation as a zero-argument function.
 */
package com.melviria.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class MainActivityCreationExtras(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // If extrasProducer is null or returns null, the activity's defaultViewModelCreationExtras
        // are used instead.
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
