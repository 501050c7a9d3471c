/*
 * Renders a lazy-list item that shows scan progress. It has a header with the scanned count, a bar
 * driven by state.scanProgress, and one ScanSystemRow for each entry in state.systems.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.components.Panel
import com.norrador.elmscan.ui.components.ScanSystemRow
import com.norrador.elmscan.ui.components.SectionTitle
import com.norrador.elmscan.ui.theme.teal

@Composable
internal fun LazyItemScope.DiagnosticsScannedItem(
    scanned: Int,
    state: UiState,
) {
    Panel {
        // The total is the constant 8, not state.systems.size, so scanned = 3 always reads "3 / 8"
        // however many rows follow.
        SectionTitle("Сканируемые системы", "$scanned / 8")
        Spacer(Modifier.height(8.dp))
        // Progress is passed as a lambda, so it is read when the bar draws. The value is expected
        // in 0..1, so 0.5 fills half the bar.
        LinearProgressIndicator(
            progress = { state.scanProgress },
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp),
            color = teal,
            trackColor = Color.White.copy(alpha = 0.10f),
        )
        Spacer(Modifier.height(12.dp))
        state.systems.forEach { system ->
            ScanSystemRow(system)
            // A gap follows every row, the last one included.
            Spacer(Modifier.height(6.dp))
        }
    }
    Spacer(Modifier.height(12.dp))
}
