/*
 * Gives the app's UI tests a shared base. Its rules reset the view model factory and launch
 * MainActivity, it runs a server on the loopback address, and its helpers drive the screen by its
 * texts and wait on what the server received. A test usually calls pair(), which starts the
 * server, connects, enters the server's pairing code and waits for the Paired screen. Every wait
 * goes through awaitUntil and is bounded by TIMEOUT.
 */
package com.melviria.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Rule
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * Fifteen seconds, in milliseconds, shared by every wait.
 */
const val TIMEOUT = 15_000L

/** Launches MainActivity as the launcher would, beside a stand-in server on loopback. */
abstract class AppTest {
    /**
     * AndroidViewModelFactory keeps the first Application it saw in a static; each test has a new
     * one, so the singleton is cleared before the activity starts.
     */
    @get:Rule(order = 0)
    val freshViewModelFactory = TestRule { base, _ ->
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // The reset happens when the rule is applied, before the compose rule with order 1 starts
        // the activity. The test statement itself runs unchanged.
        base
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    lateinit var server: StandInServer

    val app: Application get() = ApplicationProvider.getApplicationContext()

    @After
    fun stopServer() {
        // Tests that never start a server leave the lateinit unset, and this check avoids touching
        // it.
        if (::server.isInitialized) server.shutdown()
    }

    fun startServer(port: Int = 0) {
        server = StandInServer(port, listOf("Alex", "Steve")).startAndWait()
    }

    /**
     * The default reads server.port, so startServer must run first.
     */
    fun connect(port: Int = server.port) {
        compose.onNodeWithText("Host").performTextReplacement("127.0.0.1")
        compose.onNodeWithText("Port").performTextReplacement(port.toString())
        click("Connect")
    }

    fun enterCode(code: String) {
        // Waits for the code field, which the screen shows after connecting, before typing into
        // it.
        awaitText("Pairing code")
        compose.onNodeWithText("Pairing code").performTextReplacement(code)
        click("Pair")
    }

    fun pair() {
        startServer()
        connect()
        enterCode(server.pairingCode)
        awaitText("Paired")
    }

    /** Scrolls to the node, as a person would, and taps it. */
    fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    fun awaitText(text: String, substring: Boolean = false) = awaitUntil {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits, letting the main looper run, until the condition holds. */
    fun awaitUntil(condition: () -> Boolean) = compose.waitUntil(TIMEOUT) {
        compose.waitForIdle()
        condition()
    }

    /** The data of each message of that type that the stand-in received, oldest first. */
    fun sent(type: String): List<JsonObject> =
        server.received.filter { it["type"].asString == type }.map { it.getAsJsonObject("data") }

    /** The data of the first message of that type, and that matches, that the stand-in received. */
    fun awaitSent(type: String, match: (JsonObject) -> Boolean = { true }): JsonObject {
        var found: JsonObject? = null
        awaitUntil {
            found = sent(type).firstOrNull(match)
            found != null
        }
        // waitUntil throws on timeout, so reaching this line means found was set.
        return found!!
    }

    /** The services that the app started since the last call, oldest first. */
    fun startedServices(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()
}
