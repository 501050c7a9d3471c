/*
 * Composable sections of the adapter connection screen: a back header, the connection log with a
 * copy button, troubleshooting hints with the per-device errors of a failed attempt, buttons that
 * open the system Bluetooth and Wi-Fi settings, and an expandable FAQ. The sections only read the
 * UiState passed in and send actions back through ElmViewModel (logConnection, clearError) or the
 * caller's callback. The one piece of shared UI state is the selectedFaq MutableState, which the
 * caller hands to every FaqItem. Each section ends with its own spacer, so the sections can be
 * stacked one after another without adding gaps.
 */
package com.norrador.elmscan.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrador.elmscan.ui.ConnectionStage
import com.norrador.elmscan.ui.ElmViewModel
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.components.Panel
import com.norrador.elmscan.ui.components.SectionTitle
import com.norrador.elmscan.ui.theme.Cyan
import com.norrador.elmscan.ui.theme.MutedLight
import com.norrador.elmscan.ui.theme.Red

@Composable
internal fun ConnectionBackHeader(onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The string is the icon's content description, which tests and accessibility services use
        // to find the button.
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
        Text("Подключение адаптера", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
    }
    Spacer(Modifier.height(8.dp))
}

/** What the app tried during the last connection attempt; the log can be copied for support. */
@Composable
internal fun ConnectionLogSection(state: UiState, context: Context, model: ElmViewModel) {
    // The badge shows the number of log lines, including 0 when the log is empty.
    SectionTitle("Журнал подключения", "${state.connectionLog.size}")
    Spacer(Modifier.height(8.dp))
    Panel {
        if (state.connectionLog.isEmpty()) {
            Text("Журнал пуст — подключитесь к адаптеру.", color = MutedLight, fontSize = 11.sp)
        }
        state.connectionLog.forEach { line ->
            Text(line, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }
        // If the clipboard service is unavailable, the safe call skips the copy, but the action is
        // still reported through model.logConnection. The copied text has one log entry per line.
        TextButton(onClick = {
            val clipboard = context.getSystemService(ClipboardManager::class.java)
            clipboard?.setPrimaryClip(ClipData.newPlainText("ELMscan", state.connectionLog.joinToString("\n")))
            model.logConnection("Журнал скопирован в буфер обмена")
        }) { Text("Скопировать журнал") }
    }
    Spacer(Modifier.height(12.dp))
}

/** Steps to try when the adapter does not connect, with the failure of each device tried. */
@Composable
internal fun ConnectionTroubleshootSection(state: UiState, model: ElmViewModel) {
    SectionTitle("Если адаптер не подключается")
    Spacer(Modifier.height(8.dp))
    Panel {
        // Device errors and the hide button appear only in the FAILED stage; the hints below are
        // shown in every stage.
        if (state.stage == ConnectionStage.FAILED) {
            // Each device and error pair becomes one red line.
            state.deviceErrors.forEach { (device, error) -> Text("$device: $error", color = Red, fontSize = 10.sp) }
            TextButton(onClick = { model.clearError() }) { Text("Скрыть ошибку") }
        }
        listOf(
            "Включите зажигание: без него блоки управления не отвечают.",
            "Bluetooth: сопрягите ELM327 в настройках телефона (PIN обычно 1234 или 0000).",
            "Wi-Fi: подключите телефон к сети адаптера, адрес обычно 192.168.0.10, порт 35000.",
            "Закройте другие приложения, которые держат соединение с адаптером.",
            "Если автоопределение не проходит, выберите протокол вручную.",
        ).forEach { Text("• $it", color = MutedLight, fontSize = 11.sp) }
    }
    Spacer(Modifier.height(12.dp))
}

@Composable
internal fun ConnectionToolsSection(context: Context) {
    SectionTitle("Инструменты")
    Spacer(Modifier.height(8.dp))
    Row {
        // Both buttons have weight 1f, so they split the row evenly around the 8 dp gap.
        OutlinedButton(onClick = { openBluetoothSettings(context) }, modifier = Modifier.weight(1f)) {
            Text("Настройки Bluetooth")
        }
        Spacer(Modifier.width(8.dp))
        // FLAG_ACTIVITY_NEW_TASK lets the settings screen start from any Context, not only from an
        // Activity.
        OutlinedButton(
            onClick = {
                context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            },
            modifier = Modifier.weight(1f),
        ) { Text("Настройки Wi-Fi") }
    }
    Spacer(Modifier.height(12.dp))
}

@Composable
internal fun FaqHeaderItem() {
    SectionTitle("Частые вопросы")
    Spacer(Modifier.height(8.dp))
}

/** A question; a tap opens its answer and closes the one open before. */
@Composable
internal fun FaqItem(index: Int, selectedFaq: MutableState<Int?>, answer: String, question: String) {
    // An item is open only when its index equals the shared value, so the indices must be unique
    // across the list.
    val open = selectedFaq.value == index
    // Tapping the open item sets null, which closes it. Tapping another item sets its index, which
    // also closes the previously open one because the value is shared.
    Panel(Modifier.clickable { selectedFaq.value = if (open) null else index }) {
        Text(question, color = Cyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        if (open) {
            Spacer(Modifier.height(6.dp))
            Text(answer, color = MutedLight, fontSize = 11.sp)
        }
    }
    Spacer(Modifier.height(6.dp))
}
