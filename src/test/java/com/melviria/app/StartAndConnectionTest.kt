/*
 * Robolectric tests that drive the app's Compose screens against local WebSocket servers: crash
 * reporting across a restart, connection errors and retrying, pairing by code, takeover, saved
 * servers and disconnecting. Each test goes through the UI with AppTest's helpers and checks what
 * the app sent by reading the server's received messages through awaitSent and sent. Some checks
 * also read the activity's view model connectionState or AppPreferences directly. Reconnect checks
 * sleep 1500 ms, longer than the 500 ms first reconnect delay, so a wrong retry would have had
 * time to happen.
 */
package com.melviria.app

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.melviria.app.data.AppPreferences
import com.melviria.app.data.SavedServer
import com.melviria.app.network.ConnectionState
import com.melviria.app.service.MelviRiaSensorService
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartAndConnectionTest : AppTest() {

    @Test
    fun crashIsKeptHandedOnShownAtNextStartAndDismissed() {
        // Before the crash path runs, this checks that the start screen is up and that the
        // manifest gives the application the app's theme.
        assertEquals(R.style.Theme_MelviRia, compose.activity.applicationInfo.theme)
        compose.onNodeWithText("Connect").assertIsDisplayed()

        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        // The recorder goes in before onCreate runs. Any handler that onCreate installs then finds
        // the recorder as the previous handler, and handedOn shows whether the crash was passed
        // on.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        try {
            (app as MelviRiaApplication).onCreate()
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } finally {
            // The handler is restored even when the calls above throw, so later tests and threads
            // do not report into this list.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        // single() fails if the crash reached the recorder zero times or more than once.
        assertEquals("boom", handedOn.single().message)

        // Recreating the activity stands for the next start: the stored crash must be shown as its
        // class name and message.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("java.lang.IllegalStateException: boom", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Dismiss").performClick()
        compose.onNodeWithText("Dismiss").assertDoesNotExist()
        // Dismiss must also delete the stored crash; otherwise it would be shown again at every
        // start.
        assertFalse(app.getSharedPreferences("crash_log", Context.MODE_PRIVATE).contains("last_crash"))
    }

    @Test
    fun connectionErrorsAreShownAndRetriedUntilTheServerAnswers() {
        // A host with a space is not a usable address. The error text is expected to name the
        // exception's class.
        compose.onNodeWithText("Host").performTextReplacement("bad host")
        click("Connect")
        awaitText("Failed to connect: IllegalArgumentException", substring = true)

        // Binding port 0 gets a free port. Closing the socket right away leaves nothing listening
        // there, so the connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        connect(port)
        awaitText("Connection refused — is the server running?")
        // The app keeps retrying, so the server started late on the same port still gets a
        // pair_request. It has an empty code because none was typed.
        startServer(port)
        val request = awaitSent("pair_request")
        assertEquals("", request["code"].asString)
        assertEquals(AppPreferences(app).deviceId, request["deviceId"].asString)
    }

    @Test
    fun wrongCodeIsRejectedThenTheRightCodePairsAndSavesTheServer() {
        startServer()
        connect()
        // The pairing code is a random six-digit string. Taking whichever of two codes differs
        // from it guarantees a wrong code.
        val wrong = if (server.pairingCode == "000000") "111111" else "000000"
        enterCode(wrong)
        awaitSent("pair_request") { it["code"].asString == wrong }
        compose.waitForIdle()
        // A rejected code must leave the socket connected, so the user can try again without
        // reconnecting.
        assertEquals(ConnectionState.CONNECTED, compose.activity.viewModel.connectionState.value)

        enterCode(server.pairingCode)
        awaitText("Paired")
        // The server is saved only once pairing succeeds, as host and port.
        assertEquals(listOf(SavedServer("127.0.0.1", server.port)), AppPreferences(app).savedServers)
    }

    @Test
    fun serverNotificationIsShown() {
        pair()
        // ShadowToast records toasts. The text is the notification that the server sends right
        // after accepting the pairing.
        awaitUntil { ShadowToast.showedToast("Paired with the stand-in server") }
    }

    @Test
    fun takeoverReplacesTheDeviceThatHeldThePairing() {
        startServer()
        val otherPaired = CountDownLatch(1)
        // A second client pairs first as "other-phone", so the app's request below finds another
        // open holder and gets a takeover prompt instead of acceptance.
        val other = object : WebSocketClient(URI("ws://127.0.0.1:${server.port}")) {
            override fun onOpen(handshake: ServerHandshake) {}
            override fun onMessage(message: String) { if ("pair_accepted" in message) otherPaired.countDown() }
            override fun onClose(code: Int, reason: String, remote: Boolean) {}
            override fun onError(ex: Exception) {}
        }
        other.connectBlocking()
        other.send("""{"type":"pair_request","data":{"code":"${server.pairingCode}","deviceId":"other-phone"}}""")
        assertTrue(otherPaired.await(5, TimeUnit.SECONDS))

        connect()
        enterCode(server.pairingCode)
        awaitText("Take over")
        click("Take over")
        awaitText("Paired")
        awaitSent("takeover_confirm")
        // The server closes the previous holder once the app confirms the takeover.
        awaitUntil { other.isClosed }
    }

    @Test
    fun savedServerConnectsWhenTappedAndCanBeRemoved() {
        pair()
        // A saved server is listed as host:port.
        val name = "127.0.0.1:${server.port}"
        click("Disconnect")
        // The result is dropped. The assertion below expects the next call to list only the intent
        // sent after tapping the saved server.
        startedServices()
        click(name)
        awaitText("Paired")
        // The sensors that Disconnect stopped start again with the new pairing.
        assertEquals(listOf(MelviRiaSensorService.ACTION_START), startedServices().map { it.action })

        click("Disconnect")
        click("Remove")
        compose.onNodeWithText(name).assertDoesNotExist()
        assertEquals(emptyList<SavedServer>(), AppPreferences(app).savedServers)
    }

    @Test
    fun disconnectStopsTheSensorsAndDoesNotReconnect() {
        pair()
        // The result is dropped, so the assertion below sees only what Disconnect sent.
        startedServices()
        click("Disconnect")
        compose.onNodeWithText("Connect").assertIsDisplayed()
        assertEquals(listOf(MelviRiaSensorService.ACTION_STOP), startedServices().map { it.action })

        val requests = sent("pair_request").size
        Thread.sleep(1500) // past the first reconnect delay of 500 ms
        compose.waitForIdle()
        assertEquals(ConnectionState.DISCONNECTED, compose.activity.viewModel.connectionState.value)
        // An unchanged count shows that no reconnect attempt followed the user's disconnect.
        assertEquals(requests, sent("pair_request").size)
    }

    @Test
    fun aLateCloseOfTheLastConnectionLeavesTheNextOneAlone() {
        val answerClose = CountDownLatch(1)
        val closed = CountDownLatch(1)
        val started = CountDownLatch(1)
        // Holds back its answer to the app's close until the app is on the next server.
        val slow = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
            // The port is only known once the server is bound, so the test waits for onStart
            // before connecting.
            override fun onStart() = started.countDown()
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
            // This blocks the thread that handles this connection on its first message, so the
            // app's close is not answered until answerClose opens.
            override fun onMessage(conn: WebSocket, message: String) { answerClose.await() }
            override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) = closed.countDown()
            override fun onError(conn: WebSocket?, ex: Exception) {}
        }
        slow.start()
        started.await(5, TimeUnit.SECONDS)
        try {
            connect(slow.port)
            awaitText("Pairing code")
            click("Disconnect")
            startServer()
            connect()
            awaitSent("pair_request")
            // The late close now completes while the app is already on the second server.
            answerClose.countDown()
            assertTrue(closed.await(5, TimeUnit.SECONDS))
            Thread.sleep(1500) // past the first reconnect delay of 500 ms
            compose.waitForIdle()
            // The old connection's close must not change the new connection's state or trigger a
            // reconnect. A reconnect would add a second connection on the server.
            assertEquals(ConnectionState.CONNECTED, compose.activity.viewModel.connectionState.value)
            assertEquals(1, server.connections.size)
        } finally {
            // Counting down again keeps a failed assertion from leaving the server's thread
            // blocked, which would hang stop().
            answerClose.countDown()
            slow.stop()
        }
    }
}
