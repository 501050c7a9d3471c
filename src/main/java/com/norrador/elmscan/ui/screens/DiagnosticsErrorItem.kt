/*
 * Shows an error message in red inside a Panel, with a text button that calls vm.clearError(). The
 * message is a non-null String passed in by the caller.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norrador.elmscan.ui.ElmViewModel
import com.norrador.elmscan.ui.components.Panel
import com.norrador.elmscan.ui.theme.red

@Composable
internal fun LazyItemScope.DiagnosticsErrorItem(error: String, vm: ElmViewModel) {
    // The 12dp spacer separates the panel from the list content above it.
    Spacer(Modifier.height(12.dp))
    Panel {
        Text(error, color = red, fontSize = 12.sp)
        // The click lambda is remembered per vm, so it is rebuilt only when the view model
        // changes.
        TextButton(onClick = remember(vm) { { vm.clearError() } }) { ClearErrorLabel() }
    }
}
