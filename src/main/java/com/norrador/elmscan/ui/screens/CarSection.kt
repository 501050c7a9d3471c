/*
 * Renders the car block inside a lazy list item: a section title, then the editable car fields
 * wrapped in a Panel, then spacing below.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norrador.elmscan.ui.ElmViewModel
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.components.Panel
import com.norrador.elmscan.ui.components.SectionTitle

@Composable
fun LazyItemScope.CarSection(state: UiState, vm: ElmViewModel) {
    SectionTitle("Автомобиль")
    Spacer(Modifier.height(8.dp))
    Panel {
        CarFieldsPanelContent(state = state, vm = vm)
    }
    // This larger trailing gap separates the section from the next list item.
    Spacer(Modifier.height(12.dp))
}
