/*
 * Connects the app over Wi-Fi, through the connection sheet, to Elm327Stub on a free loopback port
 * and checks the path end to end: scan and verdict from the stub's default car, polling that
 * follows a changed reading, erasing codes, disconnecting, and failures. stub is a HeldReplyStub
 * that stalls one second on the command named in held, letting two tests disconnect while a reply
 * is pending.
 */
package com.norrador.elmscan

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrador.elmscan.domain.ConnectionType
import com.norrador.elmscan.ui.ConnectionStage
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WifiConnectionTest {
    @get:Rule
    val rule = appRule()
    private val stub = HeldReplyStub(1000)

    @After
    fun stop() = stub.close()

    private fun connectTo(port: Int) {
        rule.onNodeWithContentDescription("Подключение").performClick()
        rule.show("IP-адрес адаптера").performTextReplacement("127.0.0.1")
        rule.show("Порт").performTextReplacement("$port")
        rule.tap("Подключиться")
    }

    @Test
    fun connectsScansAndPollsTheAdapter() {
        connectTo(stub.listen(0))
        val state = rule.model.state
        rule.waitFor { state.value.stage == ConnectionStage.CONNECTED && state.value.verdict != null }
        // Expected values are Elm327Stub's defaults: 820 rpm, ATRV 13.9 V, the stored P0420 and
        // its VIN; the label names protocol 6, the stub's car protocol.
        val s = state.value
        assertEquals(ConnectionType.WIFI, s.connection)
        assertEquals("ELM327 v1.5", s.adapterInfo)
        assertTrue(s.connectionLabel.endsWith("ISO 15765-4 CAN 11 бит 500 кбит/с"))
        assertTrue("ATSP0" in stub.commands())
        assertEquals(820.0, s.snapshot.values["0C"]!!, 0.01)
        assertEquals(13.9, s.snapshot.values["BATT"]!!, 0.01)
        assertEquals(listOf("P0420"), s.snapshot.dtc)
        assertEquals("XTA21700080123456", s.vin)
        assertEquals(s.verdict!!.score, s.sessions.first().score)
        assertEquals("XTA21700080123456", s.sessions.first().vin)

        // A new rpm value reaching the snapshot shows the app keeps polling after the scan.
        stub.put("0C", 1500.0)
        rule.waitFor { state.value.snapshot.values["0C"] == 1500.0 }

        rule.onNodeWithText("Вердикт").performClick()
        rule.tap("Стереть коды")
        // Erasing sends mode 04, which empties the stub's codes.
        rule.waitFor { state.value.toast == null && stub.dtcs.isEmpty() }

        rule.onNodeWithContentDescription("Подключение").performClick()
        rule.tap("Отключить")
        assertEquals(ConnectionType.NONE, state.value.connection)
        assertEquals(ConnectionStage.IDLE, state.value.stage)
    }

    /** An exception left uncaught in a coroutine fails the compose rule's next call. */
    @Test
    fun disconnectingWhileAPollReplyIsPendingLeavesTheAppGoing() {
        connectTo(stub.listen(0))
        val state = rule.model.state
        rule.waitFor { state.value.verdict != null }
        // held is set after the scan, so only a later ATRV poll stalls, and asked reaching zero
        // means the disconnect lands while that reply is outstanding.
        stub.held = "ATRV"
        rule.waitFor { stub.asked.count == 0L }
        rule.tap("Отключить")
        val readFailed = System.currentTimeMillis() + 2500
        // About 2.5 s of clock and looper, past the one-second hold, so the stalled read has ended
        // before Демо is tapped.
        rule.waitFor { System.currentTimeMillis() > readFailed }
        rule.tap("Демо")
        rule.waitFor { state.value.connection == ConnectionType.DEMO && state.value.verdict != null }
    }

    @Test
    fun disconnectingDuringAScanShowsNoScanError() {
        // Set before connecting, so the scan's own mode 03 request is the one held.
        stub.held = "03"
        connectTo(stub.listen(0))
        rule.waitFor { stub.asked.count == 0L }
        rule.tap("Отключить")
        val readFailed = System.currentTimeMillis() + 4000
        rule.waitFor { System.currentTimeMillis() > readFailed }
        val state = rule.model.state.value
        // A disconnect mid-scan leaves no error and the idle status text.
        assertEquals(null to "Ожидание запуска", state.error to state.statusText)
    }

    @Test
    fun nothingListeningFailsWithAFriendlyMessageAndTheLog() {
        // The port is bound then freed at once, so nothing listens and the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        connectTo(closedPort)
        val state = rule.model.state
        rule.waitFor { state.value.stage == ConnectionStage.FAILED }
        val error = state.value.error!!
        assertTrue(error, error.startsWith("Адаптер отказал в соединении"))
        assertTrue(state.value.connectionLog.any { "Попытка Wi-Fi: 127.0.0.1:$closedPort" in it })
        rule.waitForIdle()
        rule.show("Ошибка: $error").assertExists()

        rule.onNodeWithText("Диагностика").performClick()
        rule.show(error).assertExists()
        rule.tap("Скрыть ошибку")
        assertEquals(null, state.value.error)
        rule.onNodeWithText(error).assertDoesNotExist()
    }
}
