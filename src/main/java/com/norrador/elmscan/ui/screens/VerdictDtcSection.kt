/*
 * Renders the fault-code part of the verdict screen as content for an item of a lazy list. A title
 * shows the code count, then a panel lists each code from the state snapshot with its dictionary
 * title and diagnosis, followed by clear and export buttons. The section only reads UiState and
 * passes button presses to the view model, giving it the caller's Context for export.
 */
package com.norrador.elmscan.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrador.elmscan.data.DtcDictionary
import com.norrador.elmscan.ui.ElmViewModel
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.components.Panel
import com.norrador.elmscan.ui.components.SectionTitle
import com.norrador.elmscan.ui.theme.mutedLight
import com.norrador.elmscan.ui.theme.teal

/**
 * Блок кодов неисправностей (DTC) вердикта: список активных кодов
 * с описанием и рекомендацией, кнопки стирания кодов и экспорта.
 */
@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.VerdictDtcSection(
    state: UiState,
    vm: ElmViewModel,
    context: Context,
) {
    // The count comes from the same list that is rendered below, so it reads 0 whenever the panel
    // shows the empty message.
    SectionTitle("Коды неисправностей", state.snapshot.dtc.size.toString())
    Spacer(Modifier.height(8.dp))
    Panel {
        if (state.snapshot.dtc.isEmpty()) {
            Text("Активных кодов нет", color = mutedLight, fontSize = 12.sp)
        } else {
            // Codes are shown in list order; a repeated code would appear twice.
            state.snapshot.dtc.forEach { code ->
                val info = DtcDictionary.info(code)
                Text("$code — ${info.title}", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(info.diagnosis, color = mutedLight, fontSize = 10.sp)
                Spacer(Modifier.height(6.dp))
            }
        }
        Spacer(Modifier.height(8.dp))
        // The buttons are shown even when there are no active codes.
        Row(verticalAlignment = Alignment.Top) {
            // With weight 1f on both buttons, they split the row's width equally after the 8 dp
            // gap.
            OutlinedButton(onClick = { vm.clearDtc() }, modifier = Modifier.weight(1f)) { Text("Стереть коды") }
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = { vm.exportCurrent(context) },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = teal),
            ) { Text("Экспорт") }
        }
    }
    // Trailing space separates this section from whatever item follows it.
    Spacer(Modifier.height(12.dp))
}
