/*
 * Renders a lazy-list item with a panel of three key sensors: lambda-probe voltage, coolant
 * temperature and an ignition-coil summary. Each status is taken from state.systems, and a missing
 * reading shows as a dash.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.components.Panel
import com.norrador.elmscan.ui.components.SectionTitle
import java.util.Locale
import kotlin.math.roundToInt

@Composable
internal fun LazyItemScope.DiagnosticsKeySensorsItem(
    lambdaVoltage: Double?,
    state: UiState,
    coolant: Double?,
) {
    Panel {
        SectionTitle("Ключевые датчики")
        Spacer(Modifier.height(8.dp))
        // Statuses are read from fixed positions in state.systems; getOrNull gives a null
        // status when the list is shorter.
        MiniSensor(
            name = "Лямбда-зонд 1",
            // Locale-independent formatting, shown with a decimal comma
            value = lambdaVoltage?.let { "%.2f В".format(Locale.ROOT, it).replace('.', ',') } ?: "—",
            status = state.systems.getOrNull(2)?.state,
        )
        // Coolant is rounded to the nearest whole degree, so 89.6 shows as "90 °C". Its status
        // comes from index 4, so the statuses do not follow display order.
        MiniSensor(
            name = "Датчик температуры",
            value = coolant?.let { "${it.roundToInt()} °C" } ?: "—",
            status = state.systems.getOrNull(4)?.state,
        )
        // Shows "пропуски" only when a finding's system is exactly "Зажигание". A null verdict or
        // null findings fall through to "норма".
        MiniSensor(
            name = "Катушки зажигания",
            value = if (state.verdict?.findings?.any { it.system == "Зажигание" } == true) "пропуски" else "норма",
            status = state.systems.getOrNull(3)?.state,
        )
    }
    Spacer(Modifier.height(12.dp))
}
