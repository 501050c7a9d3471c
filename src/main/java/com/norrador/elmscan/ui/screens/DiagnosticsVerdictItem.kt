/*
 * Places DiagnosticsVerdictPanelContent inside a Panel as a lazy-list item. It passes the whole
 * UiState and the onOpenVerdict callback through unchanged, then adds a 12 dp gap below.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.components.Panel

@Composable
internal fun LazyItemScope.DiagnosticsVerdictItem(
    state: UiState,
    onOpenVerdict: () -> Unit,
) {
    Panel {
        DiagnosticsVerdictPanelContent(
            state = state,
            onOpenVerdict = onOpenVerdict,
        )
    }
    Spacer(Modifier.height(12.dp))
}
