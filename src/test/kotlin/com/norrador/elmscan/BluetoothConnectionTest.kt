/*
 * Robolectric tests of the Bluetooth path. The first test bonds a named device, serves it with
 * Elm327Stub on a background thread, and expects the app to connect, scan and publish the DTC and
 * coolant value. The second test goes through enabling Bluetooth, discovery with name filtering,
 * stop, clear and the settings shortcut. Both tests call allowBluetooth before touching the UI.
 */
package com.norrador.elmscan

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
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
    /**
     * The non-null assertion makes the test fail right here if no BluetoothManager is available.
     */
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter

    private fun allowBluetooth(enabled: Boolean) {
        // The permissions are granted even when the adapter stays off; without them, the screen
        // shows the permission prompt instead, as ConnectionSettingsTest checks.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(enabled)
    }

    @Test
    fun connectsToAPairedAdapterAndScans() {
        allowBluetooth(true)
        val device = adapter.getRemoteDevice("00:1D:A5:68:98:8B")
        shadowOf(device).setName("OBDII")
        // The device is named and placed in the bonded set before the screen opens, so it is
        // listed without any discovery.
        shadowOf(adapter).setBondedDevices(setOf(device))
        // Robolectric hands every RFCOMM request the same socket: the stand-in answers on its streams.
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val stub = Elm327Stub()
        // The daemon thread keeps a blocked serve loop from holding the test JVM open. Elm327Stub
        // reads what the app writes to the socket and feeds its replies into the socket's input.
        thread(isDaemon = true) { stub.serve(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder) }

        rule.onNodeWithContentDescription("Подключение").performClick()
        rule.show("OBDII").assertExists()
        rule.tap("Подключить")
        val state = rule.model.state
        // Connection and scan run asynchronously; the wait ends only when the stage is CONNECTED
        // and a verdict exists.
        rule.waitFor { state.value.stage == ConnectionStage.CONNECTED && state.value.verdict != null }
        assertEquals(ConnectionType.BLUETOOTH, state.value.connection)
        // The label starts with the device name followed by the separator.
        assertTrue(state.value.connectionLabel.startsWith("OBDII · "))
        assertEquals(listOf("P0420"), state.value.snapshot.dtc)
        // PID 05, which the diagnostics panel shows as coolant, must decode to 90 within 0.01.
        assertEquals(90.0, state.value.snapshot.values["05"]!!, 0.01)
        rule.show("✓ Подключено").assertExists()
    }

    @Test
    fun discoveryFiltersElmNamesAndToolsOpenSettings() {
        allowBluetooth(false)
        rule.onNodeWithContentDescription("Подключение").performClick()
        rule.tap("Включить Bluetooth")
        // The enable request goes out as an activity for result. The test turns the shadow adapter
        // on, then replies RESULT_OK as the system would.
        val enable = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.action)
        shadowOf(adapter).setEnabled(true)
        shadowOf(rule.activity).receiveResult(enable, Activity.RESULT_OK, null)

        rule.tap("Найти доступные")
        // Two devices are announced through ACTION_FOUND broadcasts: one with an OBD-adapter-style
        // name, and one speaker name that the default filter must hide.
        for ((address, name) in listOf("00:00:00:00:00:01" to "Vgate iCar 2", "00:00:00:00:00:02" to "JBL Flip")) {
            val device = adapter.getRemoteDevice(address)
            shadowOf(device).setName(name)
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        }
        rule.waitForIdle()
        rule.show("Vgate iCar 2").assertExists()
        rule.onNodeWithText("JBL Flip").assertDoesNotExist()
        rule.show("Показать все Bluetooth-устройства")
        // The show-all switch must be the only toggleable node on screen, or onNode fails.
        rule.onNode(isToggleable()).performClick()
        rule.show("JBL Flip").assertExists()
        // Stopping discovery keeps the found list; only Clear empties it.
        rule.tap("Остановить")
        rule.show("JBL Flip").assertExists()
        rule.tap("Очистить")
        rule.onNodeWithText("Vgate iCar 2").assertDoesNotExist()

        rule.tap("Настройки Bluetooth")
        // The Bluetooth settings shortcut is checked through the next activity started on the
        // application shadow.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
