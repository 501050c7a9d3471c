/*
 * The verdict tab shows either a prompt to run a scan or the full verdict: the ring headline, each
 * finding with its reason, action, priority, cost and time, then the totals, risks, maintenance
 * and per-system rows. The DTC section is appended in both cases. TextList gives the risk and
 * maintenance lists the same heading-and-card layout. VerdictHeadline is also used by the
 * diagnostics tab with a smaller ring.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrador.elmscan.domain.Priority
import com.norrador.elmscan.domain.Verdict
import com.norrador.elmscan.ui.ElmViewModel
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.components.HealthRing
import com.norrador.elmscan.ui.components.Panel
import com.norrador.elmscan.ui.components.ScanSystemRow
import com.norrador.elmscan.ui.components.SectionTitle
import com.norrador.elmscan.ui.theme.Amber
import com.norrador.elmscan.ui.theme.Cyan
import com.norrador.elmscan.ui.theme.MutedLight
import com.norrador.elmscan.ui.theme.Red
import com.norrador.elmscan.util.ReportExporter

@Composable
fun VerdictScreen(model: ElmViewModel, state: UiState) {
    val context = LocalContext.current
    val verdict = state.verdict
    LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(16.dp)) {
        // This prompt text is what the start-up test looks for on this tab.
        if (verdict == null) {
            item {
                Panel { Text("Вердикта пока нет — запустите сканирование или демо на вкладке «Диагностика».", fontSize = 12.sp) }
                Spacer(Modifier.height(12.dp))
            }
        } else {
            // The headline and the recommendations title share one lazy item, so they scroll as a
            // block. The badge counts the findings.
            item {
                Panel {
                    VerdictHeadline(verdict, 96)
                }
                Spacer(Modifier.height(12.dp))
                SectionTitle("Рекомендации", "${verdict.findings.size}")
                Spacer(Modifier.height(8.dp))
            }
            // Each finding is its own lazy item with no key, so items are identified by position.
            verdict.findings.forEach { finding ->
                item {
                    Panel {
                        Text(finding.title, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(finding.reason, color = MutedLight, fontSize = 11.sp)
                        Text("Действие: ${finding.action}", fontSize = 11.sp)
                        // HIGH priority is printed in red and every other priority in amber; the
                        // label text comes from ReportExporter.priorityLabel.
                        Text(
                            "${ReportExporter.priorityLabel(finding.priority)} · ${finding.costRub} ₽ · ${finding.minutes} мин",
                            color = if (finding.priority == Priority.HIGH) Red else Amber,
                            fontSize = 10.sp,
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                }
            }
            item {
                // The totals are taken from the verdict as given, not summed here from the
                // findings.
                Text("Итого: ${verdict.totalCost} ₽ · ${verdict.totalMinutes} мин", color = Cyan, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                // Each list shows its heading and a panel even when it has no lines.
                TextList("Риски", verdict.risks)
                TextList("Обслуживание", verdict.maintenance)
                SectionTitle("Системы")
                Spacer(Modifier.height(8.dp))
                // Rows reuse ScanSystemRow, so each is coloured by its system's state.
                Panel { verdict.systems.forEach { ScanSystemRow(it) } }
                Spacer(Modifier.height(12.dp))
            }
        }
        // This sits outside the if, so the DTC section appears with or without a verdict. It uses
        // the context captured from LocalContext above.
        item { VerdictDtcSection(state, model, context) }
    }
}

@Composable
private fun TextList(title: String, lines: List<String>) {
    SectionTitle(title)
    Spacer(Modifier.height(8.dp))
    Panel { lines.forEach { Text("• $it", fontSize = 11.sp) } }
    Spacer(Modifier.height(12.dp))
}

/** The score ring beside the verdict's title and summary. */
@Composable
internal fun VerdictHeadline(verdict: Verdict, ringSize: Int) {
    // The ring keeps its fixed size while the text column takes the remaining width through its
    // weight.
    Row(verticalAlignment = Alignment.CenterVertically) {
        HealthRing(verdict.score, ringSize)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(verdict.title, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            Text(verdict.summary, color = MutedLight, fontSize = 12.sp)
        }
    }
}
