/*
 * Shows the saved diagnostic sessions from UiState as a scrolling list and lets the user open one,
 * export it, delete it, or compare two sessions. The remembered states in HistoryScreen hold only
 * session ids and menu flags, and every recomposition looks those ids up again in state.sessions.
 * Opening a session switches the whole list into detail mode, and clearing the id switches it
 * back. Export and delete go to ElmViewModel; nothing in this screen edits the session list
 * itself.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import android.content.Context
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrador.elmscan.domain.DiagnosticSession
import com.norrador.elmscan.ui.ElmViewModel
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.components.HealthRing
import com.norrador.elmscan.ui.components.Panel
import com.norrador.elmscan.ui.components.ScanSystemRow
import com.norrador.elmscan.ui.components.SectionTitle
import com.norrador.elmscan.ui.theme.Cyan
import com.norrador.elmscan.ui.theme.Green
import com.norrador.elmscan.ui.theme.MutedLight
import com.norrador.elmscan.ui.theme.Red
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun HistoryScreen(state: UiState, model: ElmViewModel) {
    // Null means list mode, and an id means detail mode for that session. Keeping the id rather
    // than the session means each recomposition picks up the current copy from state.sessions, and
    // an id that is no longer there gives null, which brings the list back.
    val pickedState = remember { mutableStateOf<String?>(null) }
    val compareState = remember { mutableStateOf<String?>(null) }
    val baseState = remember { mutableStateOf<String?>(null) }
    val basePickerExpanded = remember { mutableStateOf(false) }
    val compareMenuExpanded = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val picked = state.sessions.firstOrNull { it.id == pickedState.value }
    // With no choice made, or with a stale id, "after" falls back to the last session and "before"
    // to the first. With a single session both are the same one, so the score change shows 0.
    val compare = state.sessions.firstOrNull { it.id == compareState.value }
        ?: state.sessions.lastOrNull()
    val base = state.sessions.firstOrNull { it.id == baseState.value }
        ?: state.sessions.firstOrNull()

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
    ) {
        item { BannerCard() }

        // The picked == null branch only adds items to the LazyColumn; the detail items below are
        // built only when a session resolves.
        if (picked == null) {
            item { HistoryHeader(state) }
            // Each session gets its own item in list order, and the item captures that session for
            // its callbacks.
            for (session in state.sessions) {
                item {
                    HistorySessionItem(
                        session = session,
                        model = model,
                        context = context,
                        pickedState = pickedState,
                    )
                }
            }
            // This returns from the LazyColumn content lambda, not from HistoryScreen, so the list
            // is finished without adding the detail items.
            return@LazyColumn
        }

        item { SessionDetailHeader(pickedState, picked, model, context) }
        item { SessionDetailInfo(picked) }

        // Here picked is non-null, so state.sessions is not empty and base and compare both
        // resolve; the null guard in CompareSection never returns on this path.
        item {
            CompareSection(
                base = base,
                compare = compare,
                state = state,
                compareState = compareState,
                baseState = baseState,
                basePickerExpanded = basePickerExpanded,
                compareMenuExpanded = compareMenuExpanded,
            )
        }
    }
}

/**
 * Draws one summary card. It owns no state, and what Open, JSON and delete do is decided by the
 * lambdas the caller passes in.
 */
@Composable
private fun SessionCard(
    session: DiagnosticSession,
    onOpen: () -> Unit,
    onExport: () -> Unit,
    onDelete: () -> Unit,
) {
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HealthRing(session.score, 64)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("${session.carName} · ${session.vin}",
                    fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(dateOf(session.startedAt), color = MutedLight, fontSize = 10.sp)
                Text(session.verdictTitle, color = Cyan, fontSize = 11.sp)
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "Удалить", tint = Red)
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            TextButton(onClick = onOpen, modifier = Modifier.weight(1f)) {
                Text("Открыть")
            }
            TextButton(onClick = onExport, modifier = Modifier.weight(1f)) {
                Text("JSON")
            }
        }
    }
    Spacer(Modifier.height(6.dp))
}

/**
 * The open flag is hoisted to the caller through expanded and onExpanded. Choosing an entry calls
 * onSelect first and then closes the menu, and dismissing closes it without a selection.
 */
@Composable
private fun SessionPicker(
    label: String,
    current: DiagnosticSession,
    sessions: List<DiagnosticSession>,
    expanded: Boolean,
    onExpanded: (Boolean) -> Unit,
    onSelect: (DiagnosticSession) -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(onClick = { onExpanded(true) }) {
            Text("$label: ${dateOf(current.startedAt)}")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { onExpanded(false) }) {
            // Every session is listed, including the one already selected and the one chosen in
            // the other picker, so "before" and "after" can be the same session.
            sessions.forEach { s ->
                DropdownMenuItem(
                    text = { Text(dateOf(s.startedAt)) },
                    onClick = { onSelect(s); onExpanded(false) },
                )
            }
        }
    }
}

/**
 * When change is null the delta is left out. A positive change gets an explicit plus, and a
 * negative one already carries its minus. For example, a score going from 62 to 80 shows "+18" in
 * green, 80 to 62 shows "-18" in red, and 0 shows "0" in green.
 */
@Composable
private fun compareRow(label: String, before: String, after: String, change: Int?) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1.2f), fontSize = 12.sp)
        Text(before, modifier = Modifier.weight(1f), color = MutedLight, fontSize = 12.sp)
        Text("→", modifier = Modifier.padding(horizontal = 4.dp), color = Cyan, fontSize = 12.sp)
        Text(after, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 12.sp)
        if (change != null) {
            val d = if (change > 0) "+$change" else "$change"
            Text(d, modifier = Modifier.padding(start = 6.dp),
                color = if (change >= 0) Green else Red, fontSize = 11.sp)
        }
    }
}

/**
 * Treats ts as milliseconds since the epoch and formats it in the device's default time zone. A
 * new formatter is made on each call.
 */
private fun dateOf(ts: Long): String =
    SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).format(Date(ts))

@Composable
private fun BannerCard() {
    Panel {
        Text("История диагностик", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Text("Сессии хранятся на телефоне: откройте, отправьте отчёт или сравните до и после ремонта.",
            color = MutedLight, fontSize = 11.sp)
    }
    Spacer(Modifier.height(12.dp))
}

@Composable
private fun HistoryHeader(state: UiState) {
    // The count is passed as text and is the full size of state.sessions.
    SectionTitle("Сохранённые сессии", "${state.sessions.size}")
    Spacer(Modifier.height(8.dp))
    if (state.sessions.isEmpty()) {
        Text("Пока пусто — выполните диагностику или демо.", color = MutedLight, fontSize = 12.sp)
    }
}

@Composable
private fun HistorySessionItem(
    session: DiagnosticSession,
    model: ElmViewModel,
    context: Context,
    pickedState: MutableState<String?>,
) {
    // Open only stores the id in pickedState, and HistoryScreen then rebuilds itself in detail
    // mode.
    SessionCard(
        session = session,
        onOpen = { pickedState.value = session.id },
        onExport = { model.exportSession(context, session) },
        onDelete = { model.deleteSession(session.id) },
    )
}

@Composable
private fun SessionDetailHeader(
    pickedState: MutableState<String?>,
    picked: DiagnosticSession,
    model: ElmViewModel,
    context: Context,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Clearing the id is the only action here that leaves detail mode directly.
        TextButton(onClick = { pickedState.value = null }) { Text("← К списку") }
        Spacer(Modifier.weight(1f))
        TextButton(onClick = { model.exportSession(context, picked) }) { Text("Отчёт") }
        // Deleting does not clear pickedState. The screen leaves detail mode only once the session
        // is gone from state.sessions and the lookup fails.
        IconButton(onClick = { model.deleteSession(picked.id) }) {
            Icon(Icons.Default.Delete, contentDescription = "Удалить", tint = Red)
        }
    }
}

@Composable
private fun SessionDetailInfo(picked: DiagnosticSession) {
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HealthRing(picked.score, 72)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("${picked.carName} · ${picked.vin}", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // The second line combines the start time, the source label and the protocol in
                // one string.
                Text("${dateOf(picked.startedAt)} · ${picked.source.label} · ${picked.protocol}", color = MutedLight, fontSize = 10.sp)
                Text(picked.verdictTitle, color = Cyan, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(picked.summary, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        // Each system row is drawn by ScanSystemRow in the order the session stores them.
        picked.systems.forEach { ScanSystemRow(it) }
        Spacer(Modifier.height(8.dp))
        // Each finding gives a bold title followed by its action, cost in rubles and minutes.
        picked.findings.forEach { finding ->
            Text(finding.title, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text("${finding.action} · ${finding.costRub} ₽ · ${finding.minutes} мин", color = MutedLight, fontSize = 10.sp)
        }
        // The totals come from the session's own cost and minutes fields and are not summed from
        // the findings shown above.
        Text("Итого: ${picked.cost} ₽ · ${picked.minutes} мин", color = Cyan, fontSize = 12.sp)
    }
    Spacer(Modifier.height(12.dp))
}

/** Two sessions side by side: base (before) and compare (after), each chosen from the history. */
@Composable
private fun CompareSection(
    base: DiagnosticSession?,
    compare: DiagnosticSession?,
    state: UiState,
    compareState: MutableState<String?>,
    baseState: MutableState<String?>,
    basePickerExpanded: MutableState<Boolean>,
    compareMenuExpanded: MutableState<Boolean>,
) {
    // Draws nothing unless both sessions resolved.
    if (base == null || compare == null) return
    SectionTitle("Сравнение сессий")
    Spacer(Modifier.height(8.dp))
    Panel {
        // The pickers write only ids and menu flags into states that HistoryScreen remembers, so
        // choices last across recompositions while this screen stays in the composition.
        SessionPicker("До", base, state.sessions, basePickerExpanded.value,
            { basePickerExpanded.value = it }, { baseState.value = it.id })
        SessionPicker("После", compare, state.sessions, compareMenuExpanded.value,
            { compareMenuExpanded.value = it }, { compareState.value = it.id })
        // Only the score gets a delta, computed as after minus before, so 70 before and 85 after
        // shows "+15". Cost, time and recommendation counts are shown side by side without a
        // difference.
        compareRow("Оценка", "${base.score}", "${compare.score}", compare.score - base.score)
        compareRow("Стоимость", "${base.cost} ₽", "${compare.cost} ₽", null)
        compareRow("Время", "${base.minutes} мин", "${compare.minutes} мин", null)
        compareRow("Рекомендации", "${base.findings.size}", "${compare.findings.size}", null)
    }
}
