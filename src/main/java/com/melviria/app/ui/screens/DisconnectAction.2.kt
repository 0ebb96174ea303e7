package com.melviria.app.ui.screens

import com.melviria.app.viewmodel.MelviRiaViewModel

/**
 * Builds a click handler. disconnect() runs each time the handler is invoked, not when this
 * function is called.
 */
internal fun disconnectAction(viewModel: MelviRiaViewModel): () -> Unit = {
    viewModel.disconnect()
                        }
