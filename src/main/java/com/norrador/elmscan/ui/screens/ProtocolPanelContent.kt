/*
 * Provides a picker for the OBD-II protocol. An outlined button shows the current protocol's label
 * and opens a dropdown of code and label pairs. Choosing an entry passes its code to setProtocol
 * and closes the menu. The open flag is a MutableState held by the caller, and both the button and
 * the menu items write to that same state. A short hint below the picker explains when to choose a
 * protocol by hand.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.norrador.elmscan.ui.ElmViewModel
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.theme.mutedLight

@Composable
internal fun ProtocolPanelContent(
    protocolOpen: MutableState<Boolean>,
    protocols: List<Pair<String, String>>,
    state: UiState,
    vm: ElmViewModel,
) {
    // The Box is the menu's parent layout, so the DropdownMenu is positioned against the button.
    Box {
        OutlinedButton(
            onClick = { protocolOpen.value = true },
            modifier = Modifier.fillMaxWidth(),
        ) {
            ProtocolOptionLabels(protocols = protocols, state = state)
        }
        DropdownMenu(
            expanded = protocolOpen.value,
            onDismissRequest = { protocolOpen.value = false },
        ) {
            ProtocolDropdownItems(
                protocols = protocols,
                vm = vm,
                protocolOpen = protocolOpen,
                state = state,
            )
        }
    }
    Text(
        "Автоопределение подходит для большинства ELM327 и V-Gate. Ручной выбор поможет, если адаптер не выходит на связь.",
        color = mutedLight,
        fontSize = 10.sp,
    )
}

/** The chosen protocol's name; a value not in the list (such as the demo's) is shown as it is. */
@Composable
internal fun ProtocolOptionLabels(protocols: List<Pair<String, String>>, state: UiState) {
    Text(protocols.firstOrNull { it.first == state.protocol }?.second ?: state.protocol)
}

@Composable
internal fun ProtocolDropdownItems(
    protocols: List<Pair<String, String>>,
    vm: ElmViewModel,
    protocolOpen: MutableState<Boolean>,
    state: UiState,
) {
    // Each pair is split into a code and a label. Only the entry whose code equals state.protocol
    // gets a check mark. For example, if state.protocol is "X" and the list holds ("X", "Foo"),
    // that item reads "✓ Foo".
    protocols.forEach { (code, label) ->
        DropdownMenuItem(
            text = { Text(if (code == state.protocol) "✓ $label" else label) },
            onClick = {
                vm.setProtocol(code)
                protocolOpen.value = false
            },
        )
    }
}
