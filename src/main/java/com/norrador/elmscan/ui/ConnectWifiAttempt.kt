package com.norrador.elmscan.ui

import com.norrador.elmscan.domain.ConnectionType
import kotlinx.coroutines.flow.update

/**
 * Connects to the adapter at host:port, initializes it and starts scanning.
 * Failures of the connection steps are written to the UI state and returned as a failed result.
 */
suspend fun connectWifiAttempt(
    host: String,
    port: Int,
    model: ElmViewModel,
): Result<Result<String>> {
    val hostPort = "$host:$port"
    // Unlike the Bluetooth path, deviceErrors is not touched; only the socket trace and error
    // are reset for the new attempt.
    model._state.update {
        it.copy(
            connection = ConnectionType.NONE,
            connectionLabel = ConnectionType.NONE.label,
            isScanning = false,
            statusText = "Подключение к $hostPort…",
            stage = ConnectionStage.CONNECTING,
            connectionTarget = hostPort,
            connectionLog = emptyList(),
            error = null,
        )
    }
    // Routes client log lines from connect and init into the connection log.
    model.client.onLog = { model.logConnection(it) }
    model.logConnection("=== Попытка Wi-Fi: $hostPort ===")
    return runCatching {
        model.client.connectWifi(host, port)

        model._state.update {
            it.copy(statusText = "Инициализация адаптера (ATI / ATZ / ATSP)…", stage = ConnectionStage.INITIALIZING)
        }
        // The protocol is read from state at this moment, so the value current after connecting is
        // used.
        model.client.initialize(model._state.value.protocol)
        val proto = model.client.protocolLabel
        val resolvedLabel = "$hostPort · $proto"
        model._state.update {
            it.copy(
                connection = ConnectionType.WIFI,
                connectionLabel = resolvedLabel,
                adapterInfo = model.client.adapterInfo,
                statusText = "Подключён · ${model.client.adapterInfo} · $proto",
                stage = ConnectionStage.CONNECTED,
                error = null,
            )
        }
        model.logConnection("Подключение успешно")
        // Scanning starts only after CONNECTED is published; if it throws, onFailure still closes
        // the client and marks the attempt FAILED.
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
                connectionTarget = hostPort,
                error = msg,
            )
        }
    }
}
