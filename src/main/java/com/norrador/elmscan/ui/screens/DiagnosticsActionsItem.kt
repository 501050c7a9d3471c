/*
 * Renders the diagnostics action controls as one lazy-list item: two rows of buttons followed by a
 * small caption. Each button only forwards to a method on ElmViewModel. The scan and demo buttons
 * are disabled while state.isScanning is true, but reset and export stay enabled. Every click
 * lambda is wrapped in remember, keyed on exactly the values it captures, so it is rebuilt only
 * when those values change.
 */
package com.norrador.elmscan.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norrador.elmscan.domain.ConnectionType
import com.norrador.elmscan.ui.ElmViewModel
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.theme.mutedLight
import com.norrador.elmscan.ui.theme.teal

@Composable
internal fun LazyItemScope.DiagnosticsActionsItem(
    state: UiState,
    vm: ElmViewModel,
    context: Context,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Button(
            onClick = remember(state, vm) {
                {
                    // The primary button falls back to the demo when there is no adapter
                    // connection, so connection NONE calls startDemo() and any other value calls
                    // startScan(); keying remember on state keeps this check current.
                    if (state.connection == ConnectionType.NONE) vm.startDemo() else vm.startScan()
                }
            },
            modifier = Modifier.weight(1.4f),
            enabled = !state.isScanning,
            colors = ButtonDefaults.buttonColors(
                containerColor = teal,
            ),
        ) {
            // The label receives the whole state, so its text can follow the same state that picks
            // the action.
            DiagnosticsScanButtonLabel(state)
        }
        // The demo button always calls startDemo(), so with no connection both buttons in this row
        // do the same thing.
        OutlinedButton(
            onClick = remember(vm) { { vm.startDemo() } },
            modifier = Modifier.weight(0.8f),
            enabled = !state.isScanning,
        ) { DemoButtonLabel() }
    }

    Spacer(Modifier.height(8.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(
            onClick = remember(vm) { { vm.reset() } },
            modifier = Modifier.weight(1f),
        ) { ResetButtonLabel() }
        // Context is part of the remember key because exportCurrent receives it, so a new context
        // yields a new lambda.
        OutlinedButton(
            onClick = remember(vm, context) { { vm.exportCurrent(context) } },
            modifier = Modifier.weight(1f),
        ) { ExportButtonLabel() }
    }

    // A short muted caption under the buttons explains that the demo needs no real adapter.
    Spacer(Modifier.height(6.dp))
    Text(
        "Демо работает локально — реальный адаптер не нужен",
        Modifier.fillMaxWidth(),
        color = mutedLight,
        fontSize = 10.sp,
    )
}
