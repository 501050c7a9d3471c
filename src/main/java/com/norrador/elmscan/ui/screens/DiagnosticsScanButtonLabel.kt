/*
 * Supplies the text labels for the diagnostics screen's buttons. Only the scan button label adds a
 * play icon, and only its text varies with the state; the other labels are fixed strings.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norrador.elmscan.domain.ConnectionType
import com.norrador.elmscan.ui.UiState

@Composable
internal fun RowScope.DiagnosticsScanButtonLabel(state: UiState) {
    // The null content description leaves the adjacent text as the only thing accessibility
    // services announce.
    Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text(
        when {
            state.isScanning -> "Сканирование…"
            state.connection == ConnectionType.NONE -> "Запустить диагностику"
            else -> "Сканировать"
        },
    )
}

@Composable
internal fun DemoButtonLabel() = Text("Демо")

@Composable
internal fun ResetButtonLabel() = Text("Сбросить")

@Composable
internal fun ExportButtonLabel() = Text("Экспорт")

@Composable
internal fun ClearErrorLabel() = Text("Скрыть ошибку")
