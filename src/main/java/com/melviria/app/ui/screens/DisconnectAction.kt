/*
 * Offers two equivalent ways to turn the view model's disconnect call into a no-argument callback:
 * a class instance or a returned lambda.
 */
package com.melviria.app.ui.screens

import com.melviria.app.viewmodel.MelviRiaViewModel

internal class DisconnectAction(
    private val viewModel: MelviRiaViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.disconnect()
    }
}

internal fun disconnectAction(viewModel: MelviRiaViewModel): () -> Unit = {
    viewModel.disconnect()
                        }
