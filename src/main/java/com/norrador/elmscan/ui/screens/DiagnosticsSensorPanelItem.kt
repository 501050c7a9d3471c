/*
 * Places DiagnosticsSensorPanelContent inside a Panel as a lazy-list item. It forwards rpm,
 * coolant and the value map v unchanged, then leaves a 12 dp gap below.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norrador.elmscan.ui.components.Panel

@Composable
internal fun LazyItemScope.DiagnosticsSensorPanelItem(
    rpm: Double?,
    coolant: Double?,
    v: Map<String, Double?>,
) {
    Panel {
        DiagnosticsSensorPanelContent(rpm = rpm, coolant = coolant, v = v)
    }
    Spacer(Modifier.height(12.dp))
}
