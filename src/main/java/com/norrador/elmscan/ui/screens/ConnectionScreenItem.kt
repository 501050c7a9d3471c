/*
 * Draws the connection status card: coloured status lines read from UiState, an optional error
 * with a dismiss button, and buttons for demo mode and disconnecting. ConnectionScreenItem holds a
 * state snapshot, the view model and two MutableState holders shared with the surrounding screen.
 * Its invoke composable is called with a LazyItemScope, and it writes only through the view model
 * and those two holders.
 */
package com.norrador.elmscan.ui.screens

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrador.elmscan.ui.ConnectionStage
import com.norrador.elmscan.ui.ElmViewModel
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.components.Panel
import com.norrador.elmscan.ui.theme.cyan
import com.norrador.elmscan.ui.theme.mutedLight
import com.norrador.elmscan.ui.theme.red
import com.norrador.elmscan.ui.theme.teal

internal class ConnectionScreenItem(
    private val state: UiState,
    private val vm: ElmViewModel,
    private val found: MutableState<List<BluetoothDevice>>,
    private val lastScanAt: MutableState<Long?>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        Panel {
            // The when has no else branch, so it must name every ConnectionStage; for example,
            // CONNECTING and INITIALIZING both map to cyan, and c colours the first two lines.
            val c = when (state.stage) {
                ConnectionStage.CONNECTED -> teal
                ConnectionStage.CONNECTING, ConnectionStage.INITIALIZING -> cyan
                ConnectionStage.FAILED -> red
                ConnectionStage.IDLE -> mutedLight
            }
            Text(
                state.connectionLabel,
                color = c,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp
            )
            Text(
                "${state.stage.label}: ${state.statusText}",
                color = c,
                fontSize = 11.sp
            )
            Text(
                "Адаптер: ${state.adapterInfo} · Протокол: ${state.protocol}",
                color = mutedLight,
                fontSize = 10.sp
            )
            // The error block shows only while state.error is non-null; OK calls vm.clearError(),
            // and the block stays until a state with a null error arrives.
            if (state.error != null) {
                Spacer(Modifier.height(6.dp))
                Text("Ошибка: ${state.error}", color = red, fontSize = 11.sp)
                TextButton(onClick = { vm.clearError() }) { Text("OK") }
            }
            Spacer(Modifier.height(8.dp))
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // Both buttons take weight 1f, so they split the row's remaining width equally
                // around the 8 dp spacer.
                OutlinedButton(
                    onClick = { vm.startDemo() },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Демо")
                }
                Spacer(Modifier.width(8.dp))
                // Besides disconnecting, the click empties the shared found list and resets
                // lastScanAt to null, so the caller's scan results and scan time are cleared too.
                Button(
                    onClick = {
                        vm.disconnect()
                        found.value = emptyList()
                        lastScanAt.value = null
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = red)
                ) {
                    Text("Отключить")
                }
            }
        }
        // This spacer sits outside Panel, leaving 12 dp between the card and whatever follows it
        // in the list.
        Spacer(Modifier.height(12.dp))
    }
}
