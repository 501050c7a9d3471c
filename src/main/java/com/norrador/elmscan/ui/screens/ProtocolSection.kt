/*
 * Renders the protocol block inside a lazy list item: a title, the picker inside a Panel, then
 * trailing spacing. The open flag and the list of protocols are passed straight through, so the
 * caller owns the menu's state and its choices.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norrador.elmscan.ui.ElmViewModel
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.components.Panel
import com.norrador.elmscan.ui.components.SectionTitle

@Composable
fun LazyItemScope.ProtocolSection(
    protocolOpen: MutableState<Boolean>,
    protocols: List<Pair<String, String>>,
    state: UiState,
    vm: ElmViewModel,
) {
    SectionTitle("Протокол OBD-II")
    Spacer(Modifier.height(8.dp))
    Panel {
        ProtocolPanelContent(
            protocolOpen = protocolOpen,
            protocols = protocols,
            state = state,
            vm = vm,
        )
    }
    Spacer(Modifier.height(12.dp))
}
