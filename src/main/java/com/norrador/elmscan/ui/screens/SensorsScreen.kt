/*
 * The sensors tab lists every catalog parameter in a lazy column, grouped by
 * ParameterCatalog.GROUPS with a heading for each group. A single remembered ParameterDef holds
 * the selection for all rows. SensorListItem gets that selection along with the row index and the
 * group's list, and the detail view is added under the row whose definition equals the selection.
 * SensorCardContent lays out one card: name, label and PID on the left, and the formatted value
 * and a status word on the right, in the colour the caller passes.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrador.elmscan.domain.ParameterCatalog
import com.norrador.elmscan.domain.ParameterDef
import com.norrador.elmscan.domain.SensorStatus
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.components.SectionTitle
import com.norrador.elmscan.ui.theme.MutedLight

/** Every catalog parameter by group; a tap on a card shows its chart below it. */
@Composable
fun SensorsScreen(state: UiState) {
    // The selection is kept with remember, so it survives recomposition but resets when the screen
    // leaves the composition.
    val selected = remember { mutableStateOf<ParameterDef?>(null) }
    LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(16.dp)) {
        item { SectionTitle("Датчики", "${ParameterCatalog.PARAMETERS.size} параметров") }
        ParameterCatalog.GROUPS.forEach { group ->
            val defs = ParameterCatalog.PARAMETERS.filter { it.group == group }
            // Each heading key is built from its group name, so group names must be distinct.
            item(key = "group:$group") {
                Spacer(Modifier.height(12.dp))
                Text(group, color = MutedLight, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
            }
            // Row keys come from each definition's key through SensorItemKeyAt, so those keys must
            // be unique across all groups. The content type is built around SensorItemNoType,
            // which returns null for any item.
            items(
                count = defs.size,
                key = SensorItemKeyAt(ParameterDef::key, defs),
                contentType = SensorItemTypeAt(SensorItemNoType, defs),
            ) { index ->
                SensorListItem(index, defs, state, selected)
                // The details render inside the selected row's own item, so they scroll together
                // with the card.
                if (selected.value == defs[index]) SelectedSensorDetails(selected.value, state)
            }
        }
    }
}

@Composable
internal fun SensorCardContent(def: ParameterDef, value: Double?, statusColor: Color, status: SensorStatus) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(def.name, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // A parameter without a PID shows a dash.
            Text("${def.label} · PID ${def.pid ?: "—"}", color = MutedLight, fontSize = 10.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(ParameterCatalog.displayValue(def, value), color = statusColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                when (status) {
                    SensorStatus.GOOD -> "норма"
                    SensorStatus.WARN -> "внимание"
                    SensorStatus.CRITICAL -> "критично"
                    SensorStatus.UNKNOWN -> "нет данных"
                },
                color = statusColor,
                fontSize = 10.sp,
            )
        }
    }
}
