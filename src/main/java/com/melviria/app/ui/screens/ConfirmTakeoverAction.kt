/*
 * Builds a no-argument callback that asks the view model to confirm the takeover.
 */
package com.melviria.app.ui.screens

import com.melviria.app.viewmodel.MelviRiaViewModel

internal fun confirmTakeoverAction(viewModel: MelviRiaViewModel): () -> Unit = {
                        viewModel.confirmTakeover()
                    }
