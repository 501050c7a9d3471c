/*
 * Draws one card in the sensor list for the parameter at the given index. It reads that
 * parameter's current value from the state snapshot, lets the parameter's statusOf classify it,
 * and maps the status to a color. A tap writes the parameter into the shared selected state that
 * the chart panel reads. A 6dp spacer follows each card.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norrador.elmscan.domain.ParameterDef
import com.norrador.elmscan.domain.SensorStatus
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.components.Panel
import com.norrador.elmscan.ui.theme.amber
import com.norrador.elmscan.ui.theme.green
import com.norrador.elmscan.ui.theme.mutedLight
import com.norrador.elmscan.ui.theme.red

@Composable
fun LazyItemScope.SensorListItem(
    index: Int,
    items: List<ParameterDef>,
    state: UiState,
    selected: MutableState<ParameterDef?>
) {
    val def = items[index]
    val v = state.snapshot.values[def.key]
    val status = def.statusOf(v)
    // This when has no else branch, so a new SensorStatus value will not compile until it gets a
    // color here.
    val statusColor = when (status) {
        SensorStatus.GOOD -> green
        SensorStatus.WARN -> amber
        SensorStatus.CRITICAL -> red
        SensorStatus.UNKNOWN -> mutedLight
    }
    // Tapping a card selects its parameter for the chart panel
    val onClick = remember(def) { { selected.value = def } }
    Panel(Modifier.clickable(onClick = onClick)) {
        SensorCardContent(def, v, statusColor, status)
    }
    // The spacer sits outside the clickable panel, so a tap in the gap between cards selects
    // nothing.
    Spacer(Modifier.height(6.dp))
}
