/*
 * Holds the state of an ELM327 diagnostic screen in one StateFlow and changes it from coroutine
 * jobs. Saved settings and stored sessions are read at construction, and the connect calls record
 * which transport is in use. startScan or startDemo fill in system results one by one, analyse a
 * snapshot and save a session, and for a real adapter startLivePolling then keeps adding samples.
 * At most one scan job and one poll job are kept, and each scan start, disconnect, reset or clear
 * cancels both first, so the newer action owns the state. Exports and history edits go through the
 * repository and report exporter, and failures end up in the error or toast fields.
 */
package com.norrador.elmscan.ui

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norrador.elmscan.connection.Elm327Client
import com.norrador.elmscan.data.HistoryRepository
import com.norrador.elmscan.domain.ConnectionType
import com.norrador.elmscan.domain.DiagnosticAnalyzer
import com.norrador.elmscan.domain.DiagnosticSession
import com.norrador.elmscan.domain.LiveSnapshot
import com.norrador.elmscan.domain.ParameterCatalog
import com.norrador.elmscan.domain.ScanState
import com.norrador.elmscan.domain.SystemResult
import com.norrador.elmscan.domain.Verdict
import com.norrador.elmscan.util.ReportExporter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every public action here changes state only through _state.update, which builds a new UiState
 * with copy, so collectors of state always see whole snapshots.
 */
class ElmViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Only the car name, VIN and protocol strings are saved here, under the keys used by
     * updatePref and read back in init.
     */
    private val prefs = app.getSharedPreferences("elmscan", Context.MODE_PRIVATE)
    internal val repo = HistoryRepository(app)
    /**
     * This one client is shared by scanning, live polling, DTC clearing and session building, and
     * only startDemo, disconnect and onCleared close it.
     */
    val client = Elm327Client()

    /**
     * This is the mutable source behind state, and it is internal so code outside this class in
     * the module can also update it.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    /**
     * A scan job and a poll job are each replaced only after the old one is cancelled, so two
     * scans or two polling loops never write to the state at once.
     */
    private var scanJob: Job? = null
    private var pollJob: Job? = null

    init {
        // Сохранённые настройки поверх значений по умолчанию и история сессий.
        _state.update {
            // getString returns a nullable String even when a default is given, so the elvis
            // fallback keeps the non-null field from UiState's defaults.
            it.copy(
                carName = prefs.getString("carName", it.carName) ?: it.carName,
                vin = prefs.getString("vin", it.vin) ?: it.vin,
                protocol = prefs.getString("protocol", it.protocol) ?: it.protocol,
                sessions = repo.load()
            )
        }
    }

    fun setCarName(value: String) {
        updatePref("carName", value) { copy(carName = value) }
    }

    fun setVin(value: String) {
        updatePref("vin", value) { copy(vin = value) }
    }

    fun setProtocol(value: String) {
        updatePref("protocol", value) { copy(protocol = value) }
    }

    /**
     * The preference is written with apply, which saves in the background, and then the state is
     * changed at once, so the UI does not wait for the disk write.
     */
    private fun updatePref(key: String, value: String, transform: UiState.() -> UiState) {
        prefs.edit().putString(key, value).apply()
        _state.update { it.transform() }
    }

    fun clearError() = _state.update { it.copy(error = null) }
    fun consumeToast() = _state.update { it.copy(toast = null) }

    fun logConnection(message: String) {
        // A new formatter is made on each call. SimpleDateFormat is not thread-safe, so a shared
        // one would be unsafe when this is called from scan coroutines.
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        _state.update {
            it.copy(
                connectionLog = (it.connectionLog + "$time $message").takeLast(60)
            )
        }
    }

    /**
     * The demo first stops any running scan or poll and closes the real client, so isConnected
     * turns false and no live polling can follow the demo.
     */
    fun startDemo() {
        scanJob?.cancel()
        pollJob?.cancel()
        client.close()
        _state.update {
            it.copy(
                connection = ConnectionType.DEMO,
                connectionLabel = ConnectionType.DEMO.label,
                adapterInfo = "Локальная демонстрация",
                protocol = "Демо-протокол",
                isScanning = true,
                scanProgress = 0f,
                statusText = "Сканирование",
                stage = ConnectionStage.CONNECTED,
                systems = ParameterCatalog.SYSTEM_NAMES.map { SystemResult(it) },
                snapshot = UiState.emptySnapshot(),
                samples = emptyList(),
                verdict = null,
                error = null
            )
        }
        // Значения и состояния систем для демонстрационного сканирования.
        val demoResults = listOf(
            "OK" to ScanState.OK,
            "+4,8%" to ScanState.OK,
            "0,98 В" to ScanState.OK,
            "пропуски" to ScanState.WARN,
            "87 °C" to ScanState.OK,
            "1,2 бар" to ScanState.OK,
            "OK" to ScanState.OK,
            "OK" to ScanState.OK
        )
        scanJob = viewModelScope.launch {
            val names = ParameterCatalog.SYSTEM_NAMES
            names.forEachIndexed { i, name ->
                delay(140)
                val (value, status) = demoResults.getOrElse(i) { "OK" to ScanState.OK }
                // Only the entry at index i is replaced. Progress is (i + 1) / size, so with eight
                // names the third step (i = 2) shows 3/8 = 0.375.
                _state.update { s ->
                    s.copy(
                        systems = s.systems.mapIndexed { idx, r -> if (idx == i) SystemResult(name, value, status) else r },
                        scanProgress = (i + 1).toFloat() / names.size
                    )
                }
            }
            // The verdict and session are built from generated samples, and the last one serves as
            // the current snapshot.
            val samples = demoSamples()
            val snapshot = samples.last()
            val verdict = DiagnosticAnalyzer.analyze(snapshot, samples, ConnectionType.DEMO)
            val session = buildSession(snapshot, verdict, samples)
            // The session is saved before the state update, so the sessions list reloaded below
            // already contains it.
            repo.saveSession(session)
            _state.update {
                it.copy(
                    isScanning = false,
                    scanProgress = 1f,
                    statusText = "Сканирование завершено",
                    systems = verdict.systems,
                    snapshot = snapshot,
                    samples = samples,
                    verdict = verdict,
                    sessions = repo.load()
                )
            }
        }
    }

    fun startScan() {
        // While in demo mode, asking for a scan just starts the demo again instead of reading the
        // adapter.
        if (_state.value.connection == ConnectionType.DEMO) {
            startDemo()
            return
        }
        if (!client.isConnected) {
            _state.update { it.copy(error = "Подключите ELM327 по Bluetooth/Wi-Fi или запустите демо") }
            return
        }
        scanJob?.cancel()
        pollJob?.cancel()
        _state.update {
            it.copy(
                isScanning = true,
                scanProgress = 0f,
                statusText = "Опрос блоков управления",
                systems = ParameterCatalog.SYSTEM_NAMES.map { name -> SystemResult(name) },
                snapshot = UiState.emptySnapshot(),
                verdict = null,
                error = null
            )
        }
        scanJob = viewModelScope.launch {
            try {
                // Adapter I/O runs on Dispatchers.IO. The set returned by supportedPids is passed
                // to readSnapshot, and its size is only logged.
                val baseline = withContext(Dispatchers.IO) { supportedPids() }
                logConnection("Опрос: поддерживаемых параметров ${baseline.size}")
                val snapshot = withContext(Dispatchers.IO) { readSnapshot(baseline) }
                // The first scan has a single snapshot, so the analyzer gets a one-element sample
                // list.
                val verdict = DiagnosticAnalyzer.analyze(snapshot, listOf(snapshot), _state.value.connection)

                // Поэтапный вывод систем по одной, с анимацией.
                val n = verdict.systems.size
                // Each system is first shown as SCANNING, with progress moved on, and after
                // another 140 ms it shows its final result, so the whole pass takes about 280 ms
                // per system.
                for (i in 0 until n) {
                    val target = verdict.systems[i]
                    delay(140)
                    _state.update { s ->
                        val list = s.systems.mapIndexed { idx, r ->
                            if (idx == i) target.copy(state = ScanState.SCANNING) else r
                        }
                        s.copy(systems = list, scanProgress = (i + 1).toFloat() / verdict.systems.size)
                    }
                    delay(140)
                    _state.update { s ->
                        val list = s.systems.mapIndexed { idx, r -> if (idx == i) target else r }
                        s.copy(systems = list)
                    }
                }

                // The session is saved before the final update, so repo.load() below already
                // includes it. Live polling starts only after a scan succeeds.
                val session = buildSession(snapshot, verdict, listOf(snapshot))
                repo.saveSession(session)
                _state.update {
                    it.copy(
                        isScanning = false,
                        scanProgress = 1f,
                        statusText = "Сканирование завершено",
                        adapterInfo = client.adapterInfo,
                        systems = verdict.systems,
                        snapshot = snapshot,
                        samples = listOf(snapshot),
                        verdict = verdict,
                        sessions = repo.load()
                    )
                }
                startLivePolling()
            } catch (e: Throwable) {
                // A scan cancelled by Отключить, Демо or a reset ends quietly: the new action owns the state.
                ensureActive()
                // Any failure that is not a cancellation ends up here. If the exception has no
                // message, the generic text is used in both the log and the error.
                val msg = e.message ?: "неизвестная ошибка"
                logConnection("Ошибка опроса: $msg")
                _state.update {
                    it.copy(
                        isScanning = false,
                        statusText = "Ошибка опроса адаптера",
                        error = "Ошибка опроса адаптера: $msg"
                    )
                }
            }
        }
    }

    /**
     * Only the poll job is cancelled here. The scan job is not touched, because startScan calls
     * this from inside that job.
     */
    private fun startLivePolling() {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            var last = _state.value.snapshot
            var counter = 0
            // Polling ends on its own once the client reports it is disconnected, or a read fails
            // (the connection was closed or the adapter went silent). Each read builds on the
            // previous snapshot rather than starting from an empty one.
            while (isActive && client.isConnected) {
                // Each reading is taken 1200 ms after the previous one finishes, so the 60 stored
                // samples cover a bit more than 72 seconds.
                delay(1200)
                val snap = try {
                    withContext(Dispatchers.IO) { pollLive(last) }
                } catch (e: IOException) {
                    break
                }
                last = snap
                counter++
                _state.update { it.copy(snapshot = snap, samples = (it.samples + snap).takeLast(60)) }
                // The full analysis runs again on every fifth reading, about every six seconds,
                // and uses the stored sample window rather than the single new snapshot.
                if (counter % 5 == 0) {
                    val current = _state.value
                    val updatedVerdict = DiagnosticAnalyzer.analyze(
                        snap,
                        current.samples,
                        current.connection
                    )
                    _state.update { it.copy(systems = updatedVerdict.systems, verdict = updatedVerdict) }
                }
            }
        }
    }

    /**
     * Failures come back as a failed Result instead of being thrown to the caller. A success makes
     * the adapter the state's connection, so a scan after a demo reads it.
     */
    suspend fun connectBluetooth(adapter: BluetoothAdapter, device: BluetoothDevice): Result<Result<String>> =
        withContext(Dispatchers.IO) { runCatching { client.connectBluetooth(adapter, device) } }
            .onSuccess { _state.update { it.copy(connection = ConnectionType.BLUETOOTH, connectionLabel = ConnectionType.BLUETOOTH.label) } }

    /**
     * This works the same way as connectBluetooth, but marks the connection as Wi-Fi.
     */
    suspend fun connectWifi(host: String, port: Int): Result<Result<String>> =
        withContext(Dispatchers.IO) { runCatching { client.connectWifi(host, port) } }
            .onSuccess { _state.update { it.copy(connection = ConnectionType.WIFI, connectionLabel = ConnectionType.WIFI.label) } }

    // Превращает сырое исключение соединения в понятную пользователю причину со шагом, что делать.
    internal fun friendlyConnectionError(e: Throwable): String {
        // The raw text is the exception message, or its class name if there is no message, and the
        // matched patterns are compared case-insensitively.
        val raw = e.message ?: e::class.simpleName ?: "неизвестная ошибка"
        // Branches are checked in order and the first match wins, so a message containing both
        // "read failed" and "socket closed" gets the refused-connection hint.
        return when {
            raw.contains("Permission denied", ignoreCase = true) ->
                "Нет разрешения на Bluetooth/Wi-Fi. Проверьте разрешения приложения."
            raw.contains("read failed", ignoreCase = true) ||
                raw.contains("Service discovery failed", ignoreCase = true) ->
                "ELM327 отказал в соединении. Закройте полностью ELM Аналитик " +
                    "(Принудительно остановить), отключите адаптер от другого телефона " +
                    "и повторите. Один адаптер держит только одно SPP-соединение. ($raw)"
            raw.contains("не отвечает", ignoreCase = true) ->
                "Адаптер не ответил. Включите зажигание и проверьте питание ELM327. ($raw)"
            raw.contains("Connection refused", ignoreCase = true) ->
                "Адаптер отказал в соединении — возможно, он уже занят другим приложением. ($raw)"
            raw.contains("No such device", ignoreCase = true) ||
                raw.contains("Device offline", ignoreCase = true) ->
                "Адаптер недоступен. Сопрягите его заново в настройках Bluetooth. ($raw)"
            raw.contains("socket closed", ignoreCase = true) ->
                "Соединение закрылось до завершения настройки. Повторите попытку. ($raw)"
            else -> "$raw. Проверьте сопряжение, питание адаптера и зажигание автомобиля."
        }
    }

    /**
     * Only the connection fields and status are reset here. The last systems, snapshot, samples
     * and verdict are left in the state.
     */
    fun disconnect() {
        scanJob?.cancel()
        pollJob?.cancel()
        client.close()
        logConnection("Соединение закрыто")
        _state.update {
            it.copy(
                connection = ConnectionType.NONE,
                connectionLabel = ConnectionType.NONE.label,
                adapterInfo = "—",
                isScanning = false,
                scanProgress = 0f,
                statusText = "Ожидание запуска",
                stage = ConnectionStage.IDLE,
            )
        }
    }

    /**
     * For a real adapter, polling is started again so live values keep flowing after the scan
     * results are cleared.
     */
    fun reset() {
        scanJob?.cancel()
        pollJob?.cancel()
        if (_state.value.connection != ConnectionType.NONE && _state.value.connection != ConnectionType.DEMO) {
            startLivePolling()
        }
        _state.update {
            it.copy(
                isScanning = false,
                scanProgress = 0f,
                statusText = "Ожидание запуска",
                systems = ParameterCatalog.SYSTEM_NAMES.map { name -> SystemResult(name) },
                snapshot = UiState.emptySnapshot(),
                samples = emptyList(),
                verdict = null
            )
        }
        // In demo mode the reset goes on to disconnect, which returns the connection to NONE and
        // the stage to IDLE.
        if (_state.value.connection == ConnectionType.DEMO) disconnect()
    }

    /**
     * This returns the launched Job. Without a connected client it only shows a toast and never
     * touches the adapter.
     */
    fun clearDtc() = viewModelScope.launch {
        if (!client.isConnected) {
            _state.update { it.copy(toast = "Сброс доступен с подключённым адаптером") }
            return@launch
        }
        try {
            val answer = withContext(Dispatchers.IO) { client.clearDtc() }
            // A blank reply from the adapter is shown as "OK".
            _state.update { it.copy(toast = "Коды сброшены: ${answer.ifBlank { "OK" }}") }
        } catch (e: Throwable) {
            _state.update { it.copy(error = "Не удалось сбросить коды: ${e.message}") }
        }
    }

    fun exportCurrent(context: Context) {
        val cur = _state.value
        // When a verdict is present, a new session is built from the current data with a new id
        // and time, and it is not saved to the repository. Otherwise the first stored session is
        // exported.
        val session = cur.verdict?.let { buildSession(cur.snapshot, it, cur.samples) }
            ?: cur.sessions.firstOrNull()
        if (session == null) {
            _state.update { it.copy(toast = "Сначала выполните сканирование") }
            return
        }
        exportSession(context, session)
    }

    fun exportSession(context: Context, session: DiagnosticSession) {
        // Failures from either export or share are caught and shown as an error rather than thrown
        // to the UI.
        runCatching {
            val uri = ReportExporter.export(context, session)
            ReportExporter.share(context, uri)
        }.onFailure {
            _state.update { old -> old.copy(error = "Не удалось сформировать отчёт: ${it.message}") }
        }
    }

    fun deleteSession(id: String) {
        repo.deleteSession(id)
        // The list is reloaded from the repository so the state matches what is stored.
        _state.update { it.copy(sessions = repo.load()) }
    }

    /**
     * The car name, VIN and connection are read from the state at the moment of the call. Each
     * call makes a new random id and a new start time.
     */
    internal fun buildSession(snapshot: LiveSnapshot, verdict: Verdict, samples: List<LiveSnapshot>) =
        with(_state.value) {
            DiagnosticSession(
                id = UUID.randomUUID().toString(),
                startedAt = System.currentTimeMillis(),
                carName = carName,
                vin = vin,
                source = connection,
                protocol = if (connection == ConnectionType.DEMO) "Демо-протокол" else client.protocolLabel,
                score = verdict.score,
                verdictTitle = verdict.title,
                summary = verdict.summary,
                systems = verdict.systems,
                findings = verdict.findings,
                snapshot = snapshot,
                samples = samples
            )
        }

    /**
     * This makes 16 samples spaced 200 ms apart, with timestamps from now minus 3000 ms up to now,
     * and t running from 0 to 7.5 in steps of 0.5.
     */
    internal fun demoSamples(): List<LiveSnapshot> {
        val now = System.currentTimeMillis()
        return (0 until 16).map { i ->
            val t = i / 2.0
            LiveSnapshot(
                timestamp = now - (15 - i) * 200L,
                values = ParameterCatalog.DEMO_VALUES.toMutableMap().apply {
                    put("0C", 2400.0 + 120.0 * sin(t))
                    put("04", 42.0 + 4.0 * cos(t))
                    put("06", 4.8 + 0.2 * sin(t * 0.7))
                    put("05", 87.0 + 0.8 * sin(t * 0.3))
                    put("14", 0.98 + 0.01 * cos(t * 0.5))
                },
                dtc = listOf("P0303")
            )
        }
    }

    /**
     * Both jobs are cancelled and the client is closed before the scope ends, so no coroutine
     * keeps the adapter connection open.
     */
    override fun onCleared() {
        scanJob?.cancel()
        pollJob?.cancel()
        client.close()
        super.onCleared()
    }
}
