/*
 * Pieces of the diagnostics tab: a title block, a card showing the car, adapter and protocol with
 * a link to the connection screen, either the verdict summary or a prompt to run a scan, and a
 * short list of live readings. Everything shown comes from UiState or the values passed in, and
 * navigation goes out through the callbacks. DiagnosticsVerdictPanelContent and
 * DiagnosticsSensorPanelContent emit no Panel of their own, so the caller must wrap them in one.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrador.elmscan.domain.ParameterCatalog
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.components.Panel
import com.norrador.elmscan.ui.components.SectionTitle
import com.norrador.elmscan.ui.theme.Cyan
import com.norrador.elmscan.ui.theme.MutedLight

@Composable
internal fun DiagnosticsHeader() {
    Text("Диагностика автомобиля", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
    Text("Опрос систем, коды неисправностей и вердикт через ELM327", color = MutedLight, fontSize = 11.sp)
    Spacer(Modifier.height(12.dp))
}

/** The car and the connection, with the way to the connection screen. */
@Composable
internal fun LazyItemScope.DiagnosticsConnectionItem(state: UiState, onOpenConnection: () -> Unit) {
    Panel {
        // The stage label is used as the badge, so the connection state is visible without opening
        // the connection screen.
        SectionTitle("Автомобиль и адаптер", state.stage.label)
        Spacer(Modifier.height(6.dp))
        Text("${state.carName} · ${state.vin}", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(state.connectionLabel, color = Cyan, fontSize = 11.sp)
        Text("Адаптер: ${state.adapterInfo} · Протокол: ${state.protocol}", color = MutedLight, fontSize = 10.sp)
        TextButton(onClick = onOpenConnection) { Text("Подключение адаптера") }
    }
    Spacer(Modifier.height(12.dp))
}

@Composable
internal fun DiagnosticsVerdictPanelContent(state: UiState, onOpenVerdict: () -> Unit) {
    SectionTitle("Вердикт")
    Spacer(Modifier.height(8.dp))
    val verdict = state.verdict
    // With no verdict, only the title and this hint are shown, with no ring or button.
    if (verdict == null) {
        Text("Запустите диагностику или демо, чтобы получить вердикт.", color = MutedLight, fontSize = 12.sp)
        return
    }
    // A ring size of 72, smaller than the 96 the verdict screen uses.
    VerdictHeadline(verdict, 72)
    TextButton(onClick = onOpenVerdict) { Text("Подробный вердикт") }
}

/** Live values: rpm and coolant as the screen read them, then load, speed and battery. */
@Composable
internal fun DiagnosticsSensorPanelContent(rpm: Double?, coolant: Double?, v: Map<String, Double?>) {
    SectionTitle("Живые показания")
    Spacer(Modifier.height(8.dp))
    // Keys are PID codes plus BATT. Rpm and coolant arrive as separate parameters; the other
    // values come from the map, and a missing key yields null.
    listOf("0C" to rpm, "05" to coolant, "04" to v["04"], "0D" to v["0D"], "BATT" to v["BATT"]).forEach { (key, value) ->
        val def = ParameterCatalog.KEY_MAP.getValue(key)
        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
            Text(def.name, Modifier.weight(1f), fontSize = 11.sp)
            // A null value is passed to displayValue unchanged, and the row is shown either way.
            Text(ParameterCatalog.displayValue(def, value), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}
