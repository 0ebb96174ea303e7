/*
 * Filters edits to a port text field, updating the local text and the view model together.
 */
package com.melviria.app.ui.screens

import androidx.compose.runtime.MutableState
import com.melviria.app.viewmodel.MelviRiaViewModel

internal class PortInputHandler(
    private val viewModel: MelviRiaViewModel,
    private val portText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Only accept numeric input of up to five characters
        if (it.length <= 5 && it.all { c -> c.isDigit() }) {
            portText.value = it
            // An empty string passes the filter, so the text clears and the port becomes null. A
            // value like "99999" is accepted even though it is above 65535.
            viewModel.updateServerInfo(port = it.toIntOrNull())
        }
    }
}
