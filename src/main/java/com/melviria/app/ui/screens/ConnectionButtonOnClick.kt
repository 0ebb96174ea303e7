/*
 * Calls connect() on the view model each time it is invoked, and holds nothing but that view
 * model.
 */
package com.melviria.app.ui.screens

import com.melviria.app.viewmodel.MelviRiaViewModel

/**
 * Wraps viewModel.connect() as a () -> Unit so it can be passed as a callback.
 */
internal class ConnectionButtonOnClick(
    private val viewModel: MelviRiaViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.connect()
    }
}
