/*
 * Exercises Elm327Client alone, with no UI, against Elm327Stub on a loopback socket. connect opens
 * the socket and runs initialize, returning the adapter version; after each test client and stub
 * are closed.
 */
package com.norrador.elmscan.connection

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrador.elmscan.HeldReplyStub
import java.io.IOException
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.Elm327Stub

/** Elm327Client's rules, on a TCP link to the adapter stand-in. */
@RunWith(AndroidJUnit4::class)
class Elm327ClientTest {
    private val stub = Elm327Stub()
    private val client = Elm327Client()

    @After
    fun close() {
        client.close()
        stub.close()
    }

    private fun connect(protocol: String = "AUTO") = runBlocking {
        client.connectWifi("127.0.0.1", stub.listen(0))
        client.initialize(protocol)
    }

    @Test
    fun initialiseFallsBackAndFailsWhenTheCarIsSilent() {
        stub.setCarProtocol(6)
        // KWP asks for protocol 5 first after the init commands; the car speaks 6, so the stub
        // answers UNABLE TO CONNECT and the client moves on to ATSP6.
        assertEquals("ELM327 v1.5", connect("KWP"))
        val commands = stub.commands()
        assertEquals(listOf("ATZ", "ATE0", "ATL0", "ATS0", "ATH0", "ATSP5"), commands.take(6))
        assertTrue(commands.indexOf("ATSP5") < commands.indexOf("ATSP6"))
        assertEquals("ISO 15765-4 CAN 11 бит 500 кбит/с", client.protocolLabel)
        assertTrue(client.isConnected)

        stub.setIgnitionOn(false)
        val error = runCatching { runBlocking { client.initialize("AUTO") } }.exceptionOrNull()
        assertTrue(error is IOException && error.message!!.startsWith("Автомобиль не отвечает."))
        // With ignition off the new initialize sends 0100 three times before giving up with
        // IOException.
        assertEquals(3, stub.commands().drop(commands.size).count { it == "0100" })
    }

    @Test
    fun supportedPidsFollowTheMasks() {
        connect()
        val supported = client.supportedPids()
        assertTrue(supported.containsAll(listOf("0C", "05", "21", "42", "5E")))
        // Mask 00 sets bit 0 (PID 20) because keys such as 21 lie above 0x20; mask 40 leaves it
        // clear since no key exceeds 0x60, so 60 is absent.
        assertTrue("20" in supported && "40" in supported)
        assertFalse("01" in supported || "60" in supported)
        stub.remove("0C")
        // supportedPids asks the car again, so removing 0C clears its bit.
        assertFalse("0C" in client.supportedPids())
    }

    @Test
    fun codesVinVoltageAndNoData() {
        connect()
        stub.setDtcs(listOf("P0301", "C1234", "B2ABC", "U0100"))
        assertEquals(listOf("P0301", "C1234", "B2ABC", "U0100"), client.readDtc())
        stub.setDtcs(emptyList())
        assertEquals(emptyList<String>(), client.readDtc())
        assertEquals("XTA21700080123456", client.readVin())
        stub.setVoltage(12.4)
        assertEquals(12.4, client.readVoltage()!!, 1e-9)

        stub.remove("05")
        assertNull(client.queryPid("05").first)
        val snapshot = client.readSnapshot(client.supportedPids())
        // A PID answering NO DATA stays in the snapshot with a null value rather than being left
        // out.
        assertTrue(snapshot.values.containsKey("05") && snapshot.values["05"] == null)
        assertEquals(820.0, snapshot.values["0C"]!!, 1e-9)
        assertEquals(0.0, snapshot.values["DTCS"]!!, 0.0)

        // ISO 9141 puts no count byte after 43.
        stub.setCarProtocol(3)
        runBlocking { client.initialize("AUTO") }
        stub.setDtcs(listOf("P0420"))
        assertEquals(listOf("P0420"), client.readDtc())
    }

    @Test
    fun aCommandWaitsForTheReplyThatIsPending() {
        HeldReplyStub(300).use { slow ->
            slow.held = "ATRV"
            // No initialize here: the poll thread's ATRV stalls 300 ms, and clearDtc sent
            // meanwhile must still get its own 44 while the poll gets 13.9 V.
            runBlocking { client.connectWifi("127.0.0.1", slow.listen(0)) }
            var volts: Double? = null
            val poll = thread { volts = client.readVoltage() }
            slow.asked.await()
            assertEquals("44", client.clearDtc())
            poll.join()
            assertEquals(13.9, volts!!, 1e-9)
        }
    }
}
