/*
 * Runs a timed fake scan: it steps through the given systems while updating progress, then builds
 * a fixed snapshot and analyzes it as a demo connection. It then saves the resulting session and
 * publishes the finished state.
 */
package com.norrador.elmscan.ui

import com.norrador.elmscan.domain.ConnectionType
import com.norrador.elmscan.domain.DiagnosticAnalyzer
import com.norrador.elmscan.domain.LiveSnapshot
import com.norrador.elmscan.domain.ParameterCatalog
import com.norrador.elmscan.domain.ScanState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun ElmViewModel.runDemo(demoSystems: List<Pair<String, ScanState>>) {
    demoSystems.forEachIndexed { index, (systemName, systemState) ->
        delay(350)
        // Progress is (index + 1) / size, so with four systems the second step gives 2 / 4 = 0.5.
        // Only the row at the same index is renamed, and an empty list skips the loop without
        // dividing.
        _state.update {
            it.copy(
                scanProgress = (index + 1) / demoSystems.size.toFloat(),
                systems = it.systems.mapIndexed { i, s -> if (i == index) s.copy(name = systemName, state = systemState) else s },
            )
        }
    }
    delay(400)
    val demoSnapshot = LiveSnapshot(
        values = ParameterCatalog.DEMO_VALUES.toMap(),
        dtc = listOf("P0303"),
        raw = mapOf("0C" to "1A F8", "05" to "7F", "06" to "86"),
    )
    val demoSamples = demoSamples()
    val demoVerdict = DiagnosticAnalyzer.analyze(demoSnapshot, demoSamples, ConnectionType.DEMO)
    // The session is saved before the state update, so sessions is read back from repo after the
    // write.
    val session = buildSession(demoSnapshot, demoVerdict, demoSamples)
    repo.saveSession(session)
    _state.update {
        it.copy(
            isScanning = false,
            scanProgress = 1f,
            statusText = "Сканирование завершено · 3,2 сек",
            systems = demoVerdict.systems,
            snapshot = demoSnapshot,
            samples = demoSamples,
            verdict = demoVerdict,
            sessions = repo.load(),
        )
    }
}
