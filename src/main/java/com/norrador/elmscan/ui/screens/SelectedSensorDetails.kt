/*
 * Shows a chart panel for the selected parameter, or nothing when no parameter is selected. The
 * panel has a bold title with the parameter's name, a cyan sparkline of that parameter across
 * every sample in the session, and a muted count of those samples.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norrador.elmscan.domain.ParameterDef
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.components.Panel
import com.norrador.elmscan.ui.components.Sparkline
import com.norrador.elmscan.ui.theme.cyan
import com.norrador.elmscan.ui.theme.mutedLight

@Composable
fun LazyItemScope.SelectedSensorDetails(selectedDef: ParameterDef?, state: UiState) {
    // With a null selection this item emits nothing at all, not even the leading spacer, so no
    // empty gap appears under the list.
    if (selectedDef != null) {
        Spacer(Modifier.height(8.dp))
        Panel {
            Text(
                "График: ${selectedDef.name}",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            // Holds one entry per session sample, in sample order, so the sparkline's length
            // always equals the count printed below it.
            val series = state.samples.map { it.values[selectedDef.key] }
            Sparkline(series, cyan)
            Text(
                "Отсчётов в сеансе: ${state.samples.size}",
                color = mutedLight,
                fontSize = 10.sp
            )
        }
    }
}
