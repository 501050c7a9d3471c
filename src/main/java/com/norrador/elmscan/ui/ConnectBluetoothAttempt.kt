/*
 * Connects to one Bluetooth device by resetting the UI state, opening the link through the model's
 * client and initializing the adapter with the protocol held in state, then starting a scan. The
 * stage moves from CONNECTING to INITIALIZING to CONNECTED, or to FAILED. If any of these steps
 * throws, the client is closed and the friendly message is written to the log, to error and under
 * the device address in deviceErrors. The outer Result holds that failure, and the inner one holds
 * the connected label.
 */
package com.norrador.elmscan.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.norrador.elmscan.domain.ConnectionType
import kotlinx.coroutines.flow.update

/**
 * Connects to the device, initializes the adapter and starts scanning.
 * Failures of the connection steps are written to the UI state and returned as a failed result.
 */
suspend fun connectBluetoothAttempt(
    device: BluetoothDevice,
    model: ElmViewModel,
    adapter: BluetoothAdapter,
): Result<Result<String>> {
    // The address is the key for connectionTarget and deviceErrors, both on success and on
    // failure.
    val address = device.address
    // Reading the name may be denied without the Bluetooth permission; fall back to the address
    val label = (try { device.name } catch (e: SecurityException) { null }) ?: address
    // Removes this device's old error and clears the log so that a retry starts clean.
    model._state.update {
        it.copy(
            connection = ConnectionType.NONE,
            connectionLabel = ConnectionType.NONE.label,
            isScanning = false,
            statusText = "Подключение к $label ($address)…",
            stage = ConnectionStage.CONNECTING,
            connectionTarget = address,
            deviceErrors = it.deviceErrors - address,
            connectionLog = emptyList(),
            error = null,
        )
    }
    // The hook is set before connecting so that the client's connect and init traces reach the
    // connection log.
    model.client.onLog = { model.logConnection(it) }
    model.logConnection("=== Попытка Bluetooth: $label ($address) ===")
    return runCatching {
        model.client.connectBluetooth(adapter, device)

        model._state.update {
            it.copy(statusText = "Инициализация адаптера (ATI / ATZ / ATSP)…", stage = ConnectionStage.INITIALIZING)
        }
        // Initialization uses the protocol chosen in state, so it must run after the connect
        // succeeds.
        model.client.initialize(model._state.value.protocol)
        val proto = model.client.protocolLabel
        // For example, label "Car" with protocolLabel "P" gives "Car · P".
        val resolvedLabel = "$label · $proto"
        model._state.update {
            it.copy(
                connection = ConnectionType.BLUETOOTH,
                connectionLabel = resolvedLabel,
                adapterInfo = model.client.adapterInfo,
                statusText = "Подключён · ${model.client.adapterInfo} · $proto",
                stage = ConnectionStage.CONNECTED,
                deviceErrors = it.deviceErrors - address,
                error = null,
            )
        }
        model.logConnection("Подключение успешно")
        // Scanning starts only once the state already shows CONNECTED.
        model.startScan()
        Result.success(resolvedLabel)
    }.onFailure { e ->
        model.client.close()
        val msg = model.friendlyConnectionError(e)
        model.logConnection("Ошибка: $msg")
        model._state.update {
            it.copy(
                connection = ConnectionType.NONE,
                connectionLabel = ConnectionType.NONE.label,
                adapterInfo = "—",
                isScanning = false,
                statusText = "Ошибка: $msg",
                stage = ConnectionStage.FAILED,
                connectionTarget = address,
                deviceErrors = it.deviceErrors + (address to msg),
                error = msg,
            )
        }
    }
}
