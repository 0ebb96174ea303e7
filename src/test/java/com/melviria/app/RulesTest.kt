/*
 * Tests two input rules without a server: the saved-server list kept by AppPreferences, and the
 * filters on the port and pairing-code fields.
 */
package com.melviria.app

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.melviria.app.data.AppPreferences
import com.melviria.app.ui.screens.PortInputHandler
import com.melviria.app.ui.screens.pairCodeChange
import com.melviria.app.viewmodel.MelviRiaViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun savedServersRunNewestFirstWithoutDuplicatesAndAtMostTen() {
        val prefs = AppPreferences(app)
        (1..11).forEach { prefs.saveServer("host$it", 25566) }
        prefs.saveServer("host5", 25566)
        prefs.saveServer("host5", 25567)
        prefs.removeServer("host11", 25566)
        // Eleven saves keep the ten newest, host11 down to host2. Re-saving host5:25566 moves it
        // to the front. host5:25567 is a separate entry and pushes host2 out, and removing host11
        // leaves nine.
        assertEquals(
            listOf("host5:25567", "host5:25566", "host10:25566", "host9:25566", "host8:25566", "host7:25566",
                "host6:25566", "host4:25566", "host3:25566"),
            prefs.savedServers.map { it.name })
    }

    @Test
    fun portAndCodeFieldsTakeDigitsOnly() {
        val viewModel = MelviRiaViewModel(app)
        val portText = mutableStateOf("25566")
        val port = PortInputHandler(viewModel, portText)
        // Letters and a seven-digit number are both rejected, so the text and the port stay at
        // 25566.
        port("80a")
        port("1234567")
        assertEquals("25566" to 25566, portText.value to viewModel.serverInfo.value.port)
        port("8080")
        // An empty field is kept as text while the port stays at its last value.
        port("")
        assertEquals("" to 8080, portText.value to viewModel.serverInfo.value.port)

        val code = pairCodeChange(viewModel)
        code("12345")
        code("12345a")
        code("1234567")
        assertEquals("12345", viewModel.serverInfo.value.pairCode)
        code("")
        assertEquals("", viewModel.serverInfo.value.pairCode)
    }
}
