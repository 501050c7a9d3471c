package com.norrador.elmscan

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrador.elmscan.domain.ConnectionType
import com.norrador.elmscan.ui.ConnectionStage
import java.util.UUID
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.Elm327Stub

@RunWith(AndroidJUnit4::class)
class BluetoothConnectionTest {
    @get:Rule
    val rule = appRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter

    @Test
    fun connectsToAPairedAdapterAndScans() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:1D:A5:68:98:8B")
        shadowOf(device).setName("OBDII")
        shadowOf(adapter).setBondedDevices(setOf(device))
        // Robolectric hands every RFCOMM request the same socket: the stand-in answers on its streams.
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val stub = Elm327Stub()
        thread(isDaemon = true) { stub.serve(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder) }

        rule.onNodeWithContentDescription("Подключение").performClick()
        rule.show("OBDII").assertExists()
        rule.tap("Подключить")
        val state = rule.model.state
        rule.waitFor { state.value.stage == ConnectionStage.CONNECTED && state.value.verdict != null }
        assertEquals(ConnectionType.BLUETOOTH, state.value.connection)
        assertTrue(state.value.connectionLabel.startsWith("OBDII · "))
        assertEquals(listOf("P0420"), state.value.snapshot.dtc)
        assertEquals(90.0, state.value.snapshot.values["05"]!!, 0.01)
        rule.show("✓ Подключено").assertExists()
    }
}
