/*
 * Lets the user edit the car name and VIN, but only sends them to the view model when the save
 * button is pressed. Each text field keeps its own draft, seeded from UiState, and typing changes
 * only that draft. The button then sends both drafts, first through setCarName and then through
 * setVin. The three small label composables supply the fixed texts for the fields and the button.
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norrador.elmscan.ui.ElmViewModel
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.theme.teal

@Composable
internal fun CarFieldsPanelContent(state: UiState, vm: ElmViewModel) {
    // The draft is keyed on state.carName. When that value changes, remember discards the draft
    // and seeds a new one from the state, so any unsaved typing is lost. While the key stays the
    // same, edits survive recomposition.
    var name by remember(state.carName) { mutableStateOf(state.carName) }
    var vinText by remember(state.vin) { mutableStateOf(state.vin) }

    OutlinedTextField(
        value = name,
        onValueChange = { name = it },
        modifier = Modifier.fillMaxWidth(),
        label = { CarNameLabel() },
        singleLine = true,
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = vinText,
        onValueChange = { vinText = it },
        modifier = Modifier.fillMaxWidth(),
        label = { VinLabel() },
        singleLine = true,
    )
    Spacer(Modifier.height(8.dp))
    // Both values are sent on every press, even if only one field was edited.
    Button(
        onClick = {
            vm.setCarName(name)
            vm.setVin(vinText)
        },
        colors = ButtonDefaults.buttonColors(containerColor = teal),
    ) {
        ConfirmLabel()
    }
}

@Composable
internal fun CarNameLabel() = Text("Автомобиль")

@Composable
internal fun VinLabel() = Text("VIN")

@Composable
internal fun ConfirmLabel() = Text("Сохранить")
