/*
 * Draws the Wi-Fi connection form: two single-line fields bound to the caller's host and port
 * states, a connect button and a hint. Typing writes straight into those states, so the form keeps
 * no copy of its own. Pressing the button parses the port once, then launches ConnectWifiCoroutine
 * in the given scope, which reads the host at that moment.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrador.elmscan.ui.ElmViewModel
import com.norrador.elmscan.ui.theme.mutedLight
import com.norrador.elmscan.ui.theme.teal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WifiPanelContent(
    private val scope: CoroutineScope,
    private val vm: ElmViewModel,
    private val host: MutableState<String>,
    private val port: MutableState<String>,
) {
    @Composable
    fun invoke() {
        // Each keystroke replaces host.value, and the field then shows the new text on
        // recomposition.
        OutlinedTextField(
            value = host.value,
            onValueChange = { host.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("IP-адрес адаптера") },
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = port.value,
            onValueChange = { port.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Порт") },
        )
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = {
                // Falls back to the default adapter port when the field is not a number
                val targetPort = port.value.toIntOrNull() ?: 35000
                scope.launch {
                    // Each click starts a separate attempt. For example, a port field of "" or
                    // "abc" gives 35000 and "35001" gives 35001, while spaces around the host are
                    // removed only inside ConnectWifiCoroutine.
                    ConnectWifiCoroutine(vm, targetPort, host).invoke()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = teal),
        ) {
            Text("Подключиться")
        }
        Text(
            "Подключите телефон к Wi-Fi адаптера (например, V-Gate), затем укажите его IP и порт.",
            color = mutedLight,
            fontSize = 10.sp,
        )
    }
}
