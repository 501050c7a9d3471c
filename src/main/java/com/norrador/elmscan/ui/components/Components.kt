/*
 * Shared Compose building blocks for the screens: a rounded card that hosts a column of content, a
 * heading row with an optional badge, a circular score gauge, a row for one scanned system, and a
 * line chart over samples. The gauge and the system row each pick one colour from their input, so
 * the ring, the number and the labels match. The system row takes its state text from
 * ReportExporter.statusLabel. The gauge and the chart draw on a Canvas sized in dp and work out
 * their geometry from the canvas size at draw time.
 */
package com.norrador.elmscan.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrador.elmscan.domain.ScanState
import com.norrador.elmscan.domain.SystemResult
import com.norrador.elmscan.ui.theme.DeepCard
import com.norrador.elmscan.ui.theme.LineDark
import com.norrador.elmscan.ui.theme.Amber
import com.norrador.elmscan.ui.theme.Cyan
import com.norrador.elmscan.ui.theme.Green
import com.norrador.elmscan.ui.theme.MutedLight
import com.norrador.elmscan.ui.theme.Red
import com.norrador.elmscan.util.ReportExporter

/** The card that wraps every section. */
@Composable
fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first in the chain, so a clickable modifier passed in (as
    // FaqItem does) covers the whole card, which then fills the width.
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = DeepCard) {
        Column(Modifier.padding(14.dp), content = content)
    }
}

/** A section heading with an optional badge (a count or a ratio) at its right. */
@Composable
fun SectionTitle(title: String, badge: String? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the title all the remaining width, which pushes the badge to the right
        // edge. With no badge, the title fills the row.
        Text(title, Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        if (badge != null) Text(badge, color = Cyan, fontSize = 11.sp)
    }
}

/** Score ring: the arc fills score of 100, green from 85, amber from 65, red below. */
@Composable
fun HealthRing(score: Int, size: Int) {
    // Thresholds are inclusive: 85 is green, 84 down to 65 is amber, and 64 is red. A score
    // outside 0..100 still gets a colour and is printed as given; only the arc is clamped.
    val color = when {
        score >= 85 -> Green
        score >= 65 -> Amber
        else -> Red
    }
    Box(Modifier.size(size.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(size.dp)) {
            // The stroke is a tenth of the shorter side. The arc is inset by half a stroke and
            // shrunk by a whole stroke, so the thick line stays inside the canvas. A 96-unit ring
            // gets a 9.6 stroke and an 86.4 arc box.
            val width = this.size.minDimension / 10
            val inset = width / 2
            val arcSize = Size(this.size.width - width, this.size.height - width)
            // The full grey track is drawn first, then the coloured arc over it, starting at the
            // top (-90°) and running clockwise.
            drawArc(LineDark, 0f, 360f, false, Offset(inset, inset), arcSize, style = Stroke(width))
            // The sweep is 360f × score / 100 as a Float: a score of 72 gives 259.2°, and a score
            // of 150 is clamped to a full circle.
            drawArc(color, -90f, 360f * score.coerceIn(0, 100) / 100, false, Offset(inset, inset), arcSize,
                style = Stroke(width, cap = StrokeCap.Round))
        }
        // The number's size is a third of the ring size, using integer division: 96 gives 32 sp
        // and 72 gives 24 sp.
        Text("$score", color = color, fontSize = (size / 3).sp, fontWeight = FontWeight.ExtraBold)
    }
}

/** One scanned system: its name, its reading and its state. */
@Composable
fun ScanSystemRow(system: SystemResult) {
    // This when covers every ScanState, so a new state will not compile until it gets a colour
    // here.
    val color = when (system.state) {
        ScanState.PENDING -> MutedLight
        ScanState.SCANNING -> Cyan
        ScanState.OK -> Green
        ScanState.WARN -> Amber
        ScanState.CRITICAL -> Red
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(system.name, Modifier.weight(1f), fontSize = 12.sp)
        Text(system.value, Modifier.padding(horizontal = 8.dp), color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(ReportExporter.statusLabel(system.state), color = color, fontSize = 10.sp)
    }
}

/** A line over the samples; a missing reading breaks the line. */
@Composable
fun Sparkline(series: List<Double?>, color: Color) {
    // Min and max come only from known values, while x positions use the full series, so a gap
    // keeps its place on the time axis.
    val known = series.filterNotNull()
    Canvas(Modifier.fillMaxWidth().height(64.dp)) {
        // An empty or all-null series draws nothing.
        if (known.isEmpty()) return@Canvas
        val min = known.min()
        // A flat series would divide by zero here. A span under 1e-9 becomes 1.0, which puts every
        // point on the bottom edge.
        val span = (known.max() - min).takeIf { it > 1e-9 } ?: 1.0
        // A single sample gets step 0, so it becomes a lone moveTo at x 0 and no line is drawn.
        val step = if (series.size > 1) size.width / (series.size - 1) else 0f
        val path = Path()
        var drawing = false
        series.forEachIndexed { i, value ->
            if (value == null) {
                drawing = false
                return@forEachIndexed
            }
            val x = i * step
            // Y is flipped because canvas y grows downward: min maps to the bottom and max to the
            // top. With min 10 and max 30, the value 20 lands at half height.
            val y = size.height - ((value - min) / span).toFloat() * size.height
            // After a null, the next value opens a new sub-path with moveTo, so the gap is left
            // open instead of bridged.
            if (drawing) path.lineTo(x, y) else path.moveTo(x, y)
            drawing = true
        }
        drawPath(path, color, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
    }
}
