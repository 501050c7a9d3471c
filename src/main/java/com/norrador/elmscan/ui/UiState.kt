package com.norrador.elmscan.ui

import com.norrador.elmscan.domain.ConnectionType
import com.norrador.elmscan.domain.DiagnosticSession
import com.norrador.elmscan.domain.LiveSnapshot
import com.norrador.elmscan.domain.ParameterCatalog
import com.norrador.elmscan.domain.SystemResult
import com.norrador.elmscan.domain.Verdict

/**
 * Immutable UI state for the main diagnostic screen. Holding everything the
 * screen can need in one object keeps invariants (e.g. [isScanning] vs
 * [systems] content) obvious.
 *
 * @property connection what's physically attached now.
 * @property connectionLabel short human label for the current connection.
 * @property adapterInfo adapter description for display.
 * @property protocol OBD protocol string.
 * @property isScanning true while a full deep scan is running.
 * @property scanProgress progress of the current scan.
 * @property statusText one-liner status below the progress medallion.
 * @property systems per-system results.
 * @property snapshot the latest full PID snapshot.
 * @property samples history of snapshots.
 * @property verdict overall wellness.
 * @property error optional last error to show in a snackbar.
 */
data class UiState(
    val connection: ConnectionType = ConnectionType.NONE,
    val connectionLabel: String = "Нет подключения",
    val adapterInfo: String = "—",
    val protocol: String = "Авто",
    val isScanning: Boolean = false,
    val scanProgress: Float = 0f,
    val statusText: String = "Ожидание запуска",
    /**
     * Finer-grained phase of an in-flight connection so the UI can render
     * "Подключение к устройству… → OBD handshake… → Идёт скан…" instead of a
     * single vague "Подключение".
     */
    val stage: ConnectionStage = ConnectionStage.IDLE,
    /**
     * Human-readable name of the device we're currently trying to reach.
     * Shown in the hero card while connecting and in the error state so the
     * driver knows which device was targeted.
     */
    val connectionTarget: String? = null,
    /**
     * Per-device failure log for the current scan attempt, keyed by device
     * display name, so the error screen can list which targets were probed
     * and why each one failed.
     */
    val deviceErrors: Map<String, String> = emptyMap(),
    /**
     * Chronological log of everything the app has tried during the current
     * connection attempt. Rendered on the error screen so the driver sees
     * where the link failed.
     */
    val connectionLog: List<String> = emptyList(),

    val systems: List<SystemResult> = ParameterCatalog.SYSTEM_NAMES.map { SystemResult(it) },
    val snapshot: LiveSnapshot = emptySnapshot(),
    val samples: List<LiveSnapshot> = emptyList(),
    val verdict: Verdict? = null,
    val error: String? = null,
    val toast: String? = null,
    /** Free-form car label shown at the top of the dashboard. */
    val carName: String = "1.8 TSI · 2019",
    val vin: String = "XTA…8214",
    /** Persisted diagnostic sessions. */
    val sessions: List<DiagnosticSession> = emptyList(),
) {
    // The snapshot default is built here so that every key in ParameterCatalog.PARAMETERS is
    // present and mapped to null, rather than left out of the map. If two parameters share a key,
    // associate keeps only the last pair, so they collapse into a single entry. A new map is built
    // on each call. As a constructor default it runs only when no snapshot is passed, so copy()
    // keeps the current snapshot.
    companion object {
        /** PID snapshot with every parameter set to null (= "waiting"). */
        fun emptySnapshot(): LiveSnapshot = LiveSnapshot(
            values = ParameterCatalog.PARAMETERS.associate { it.key to null },
        )
    }
}
