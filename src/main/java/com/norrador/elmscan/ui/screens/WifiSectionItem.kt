/*
 * Renders the Wi-Fi section of a lazy list: a title, a panel holding WifiPanelContent, and the
 * same 8 dp and 12 dp spacing as the Bluetooth section. It only forwards the scope, view model and
 * host and port states.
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
import com.norrador.elmscan.ui.components.Panel
import com.norrador.elmscan.ui.components.SectionTitle
import kotlinx.coroutines.CoroutineScope

internal class WifiSectionItem(
    private val scope: CoroutineScope,
    private val vm: ElmViewModel,
    private val host: MutableState<String>,
    private val port: MutableState<String>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        SectionTitle("Wi-Fi адаптер")
        Spacer(Modifier.height(8.dp))
        Panel {
            // The caller's host and port states are passed through, so the values typed in the
            // panel are written to them.
            WifiPanelContent(scope, vm, host, port).invoke()
        }
        Spacer(Modifier.height(12.dp))
    }
}
