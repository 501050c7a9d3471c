/*
 * Builds the diagnostics screen as one scrolling list of sections drawn from the UI state, and
 * provides a row helper that colours a sensor line by its scan state. DiagnosticsScreen reads the
 * snapshot's value map and pulls three entries by key. It counts the finished systems and passes
 * these values, the view model and the navigation callbacks to each section in a fixed order.
 * MiniSensor turns one status into both a colour and a label.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrador.elmscan.domain.ScanState
import com.norrador.elmscan.ui.ElmViewModel
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.theme.amber
import com.norrador.elmscan.ui.theme.green
import com.norrador.elmscan.ui.theme.mutedLight
import com.norrador.elmscan.ui.theme.red

@Composable
fun DiagnosticsScreen(
    state: UiState,
    vm: ElmViewModel,
    onOpenVerdict: () -> Unit,
    onOpenConnection: () -> Unit
) {
    // Read once here and handed only to the actions section.
    val context = LocalContext.current
    // The three sensor readings and the full value map below all come from this single snapshot,
    // so every section shows the same moment.
    val s = state.snapshot
    val v = s.values
    // Число систем, опрос которых уже завершён
    val done = state.systems.count { it.state != ScanState.PENDING && it.state != ScanState.SCANNING }
    val lambdaVoltage = v["14"]
    val coolant = v["05"]
    val rpm = v["0C"]

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp)
    ) {
        item { DiagnosticsHeader() }
        item { DiagnosticsVerdictItem(state, onOpenVerdict) }
        item { DiagnosticsSensorPanelItem(rpm, coolant, v) }
        item { DiagnosticsKeySensorsItem(lambdaVoltage, state, coolant) }
        item { DiagnosticsScannedItem(done, state) }
        item { DiagnosticsConnectionItem(state, onOpenConnection) }
        item { DiagnosticsActionsItem(state, vm, context) }
        // The error section is appended after all fixed sections, and only while state.error is
        // non-null.
        state.error?.let { err ->
            item { DiagnosticsErrorItem(err, vm) }
        }
    }
}

// ── Вспомогательный composable строки датчика ────────────────────────────────

@Composable
internal fun MiniSensor(name: String, value: String, status: ScanState?) {
    // One colour serves both the label and the value, so they always match; null or any other
    // state falls back to mutedLight.
    val c = when (status) {
        ScanState.WARN -> amber
        ScanState.CRITICAL -> red
        ScanState.OK -> green
        else -> mutedLight
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the name all leftover width, which pushes the label and value to the
        // right edge.
        Text(name, color = MaterialTheme.colorScheme.onSurface,
            fontSize = 11.sp, modifier = Modifier.weight(1f))
        Text(
            when (status) {
                ScanState.WARN -> "внимание"
                ScanState.CRITICAL -> "критично"
                ScanState.OK -> "норма"
                else -> "—"
            },
            color = c, fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.width(10.dp))
        Text(value, color = c, fontSize = 11.sp,
            fontWeight = FontWeight.Bold)
    }
}
