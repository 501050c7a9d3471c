/*
 * Builds one HTML diagnostics report from a DiagnosticSession and passes it to other apps. export
 * writes the page from buildHtml into a reports folder in the cache, tries to copy it into the
 * shared Downloads collection, and returns a FileProvider content URI. That URI is the input share
 * expects. buildHtml first builds table rows, finding blocks, risk items and inline SVG sparklines
 * as strings, then splices them into one template with embedded CSS. String fields from the
 * session and dictionaries pass through esc, and dateOf formats the header timestamp and the
 * Downloads file name.
 */
package com.norrador.elmscan.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.norrador.elmscan.data.DtcDictionary
import com.norrador.elmscan.domain.DiagnosticSession
import com.norrador.elmscan.domain.ParameterCatalog
import com.norrador.elmscan.domain.Priority
import com.norrador.elmscan.domain.ScanState
import com.norrador.elmscan.domain.SensorStatus
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Generates a printable, self-contained HTML diagnostics report
 * (systems, recommendations, fault codes, risks, charts and all parameters)
 * and shares it via the system share sheet.
 */
object ReportExporter {

    /** Saves the HTML report to app cache, copies it to Downloads and returns a shareable URI. */
    fun export(context: Context, session: DiagnosticSession): Uri {
        // mkdirs is called on every export, so it also runs when the folder already exists.
        val dir = File(context.cacheDir, "reports").apply { mkdirs() }
        // The cache copy is named by session id, so exporting the same session again overwrites
        // the same file.
        val file = File(dir, "ELMscan-${session.id}.html")
        file.writeText(buildHtml(session))
        // Runs before the URI is built; any failure inside saveToDownloads is swallowed, so the
        // cache file and URI are still produced.
        saveToDownloads(context, file, session)
        // The authority must match the FileProvider declared for this package, or getUriForFile
        // throws and export fails.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /**
     * Expects a content URI such as the one export returns; the read-grant flag lets the chosen
     * app open it without storage permission.
     */
    fun share(context: Context, uri: Uri) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/html"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "ELMscan — отчёт диагностики")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK is needed because the context may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(
            Intent.createChooser(send, "Отправить отчёт").apply {
                // The chooser is the intent that is actually started, so it needs its own NEW_TASK
                // flag too.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
    }

    /**
     * Every non-digit in the formatted date becomes a dash, so the pattern "dd.MM.yyyy HH:mm"
     * turns into "dd-MM-yyyy-HH-mm" and the name holds only digits and dashes.
     */
    fun fileName(session: DiagnosticSession) =
        "ELMscan-${dateOf(session.startedAt).replace(Regex("[^0-9]"), "-")}.html"

    private fun saveToDownloads(context: Context, file: File, session: DiagnosticSession) {
        // runCatching discards any exception from the content resolver or file read, so the
        // Downloads copy is best-effort.
        runCatching {
            // Below Android Q this returns without copying, because RELATIVE_PATH and
            // MediaStore.Downloads are not available there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName(session))
                put(MediaStore.MediaColumns.MIME_TYPE, "text/html")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            // A null insert result means no entry was created, and the copy is skipped.
            val uri = context.contentResolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                values,
            ) ?: return
            // Reads the whole report into memory and writes it in one call.
            context.contentResolver.openOutputStream(uri)?.use { it.write(file.readBytes()) }
        }
    }

    private fun buildHtml(s: DiagnosticSession): String {
        val systemsRows = s.systems.joinToString("\n") { sys ->
            "<tr><td>${esc(sys.name)}</td><td>${esc(sys.value)}</td>" +
                "<td>${statusLabel(sys.state)}</td></tr>"
        }
        // Walks the full catalog rather than the snapshot, so parameters with no reading still get
        // a row; a missing key yields a null value.
        val paramRows = ParameterCatalog.PARAMETERS.joinToString("\n") { def ->
            val v = s.snapshot.values[def.key]
            val st = when (def.statusOf(v)) {
                SensorStatus.GOOD -> "норма"
                SensorStatus.WARN -> "внимание"
                SensorStatus.CRITICAL -> "критично"
                SensorStatus.UNKNOWN -> "нет данных"
            }
            "<tr><td>${esc(def.name)}</td><td>${esc(ParameterCatalog.displayValue(def, v))}</td><td>$st</td></tr>"
        }
        // With no findings, the section shows a fixed "no recommendations" paragraph.
        val findingsHtml = s.findings.joinToString("\n") { f ->
            "<div class=\"finding\"><b>${esc(f.title)}</b><p>${esc(f.reason)}</p>" +
                "<p><strong>Действие:</strong> ${esc(f.action)}</p>" +
                "<small>${priorityLabel(f.priority)} · ${esc(f.system)} · ${f.costRub} ₽ · ${f.minutes} мин</small></div>"
        }.ifEmpty { "<p>Рекомендаций нет — все системы в норме.</p>" }
        val findings = s.findings
        // Each risk line is added when at least one finding's system equals that exact string. The
        // fallback line appears whenever none matched, even if findings exist for other systems.
        val risks = buildList {
            if (findings.any { it.system == "Зажигание" }) add("Пропуски зажигания могут повредить катализатор.")
            if (findings.any { it.system == "Охлаждение" }) add("Нарушение температурного режима ускоряет износ двигателя.")
            if (findings.any { it.system == "Электроника" }) add("Нестабильное напряжение влияет на все блоки управления.")
            if (isEmpty()) add("Критических рисков не обнаружено.")
        }.joinToString("") { "<li>${esc(it)}</li>" }
        // Each code is looked up in DtcDictionary for its title; an empty code list collapses to
        // one spanning row.
        val dtcRows = s.snapshot.dtc.joinToString("") {
            val info = DtcDictionary.info(it)
            "<tr><td>${esc(it)}</td><td>${esc(info.title)}</td></tr>"
        }.ifEmpty { "<tr><td colspan=\"2\">Активных кодов нет</td></tr>" }

        // Sample history for the sparklines; falls back to the current snapshot when there is none.
        val series = s.samples.ifEmpty { listOf(s.snapshot) }
        // mapNotNull drops samples missing the key, so a chart can have fewer points than the
        // series. With only the single-snapshot fallback, every chart gets under two points and
        // renders empty.
        val rpmLine = sparkline(series.mapNotNull { it.values["0C"] }, "#0fb39a")
        val coolLine = sparkline(series.mapNotNull { it.values["05"] }, "#38c6df")
        val stftLine = sparkline(series.mapNotNull { it.values["06"] }, "#f5a93b")
        // A score of 85 or more, 65 to 84, and below 65 each pick one of three accent colors for
        // the score number.
        val accent = when { s.score >= 85 -> "#22bd93"; s.score >= 65 -> "#f5a93b"; else -> "#f2716b" }

        // Numbers and the label helpers are inserted unescaped, since they cannot contain markup.
        // The checked-parameters card shows the catalog size, not the count of parameters that had
        // data.
        return """<!doctype html>
<html lang="ru"><head><meta charset="utf-8"><title>ELMscan — отчёт ${esc(s.id)}</title>
<style>
*{box-sizing:border-box}body{margin:0;background:#f5f9fa;color:#0b2b38;font-family:Arial,sans-serif;line-height:1.5}
.wrap{max-width:980px;margin:0 auto;padding:32px 20px 60px}
.head{background:linear-gradient(135deg,#123744,#0a2530);color:#fff;border-radius:22px;padding:28px 32px;display:flex;justify-content:space-between;gap:20px;align-items:center}
.brand{font-size:26px;font-weight:800;letter-spacing:-1px}.brand span{color:#38c6df}
.head small{color:#9fb8c2;font-size:12px}
.score{text-align:center;min-width:130px}.score b{display:block;font-size:44px;color:$accent;line-height:1}.score small{color:#9fb8c2}
.cards{display:grid;grid-template-columns:repeat(3,1fr);gap:16px;margin:22px 0}
.card,.panel{background:#fff;border:1px solid #dbe9ec;border-radius:16px;padding:20px}
.card small{display:block;color:#627984;font-size:12px}.card b{display:block;font-size:24px;margin-top:6px}
h2{font-size:20px;margin:28px 0 12px}h3{font-size:15px;margin:0 0 8px}
table{width:100%;border-collapse:collapse;font-size:13px}th,td{text-align:left;padding:8px 10px;border-bottom:1px solid #edf3f4}
th{color:#627984;font-weight:600;background:#f8fbfc}
.finding{border-left:3px solid #f5a93b;background:#fff;border-radius:0 12px 12px 0;padding:14px 18px;margin-bottom:10px}
.finding p{margin:4px 0;font-size:13px;color:#4a626d}.finding small{color:#8ba1aa;font-size:11px}
.chart{width:100%;height:70px;display:block}
ul{font-size:13px;color:#4a626d}.foot{margin-top:30px;font-size:11px;color:#90a4ad;text-align:center}
@media print{body{background:#fff}.head{background:#0a2530!important;-webkit-print-color-adjust:exact}}
</style></head><body><div class="wrap">
<div class="head"><div><div class="brand">ELM<span>scan</span></div><small>Отчёт диагностики · ${esc(dateOf(s.startedAt))}</small><div style="margin-top:10px">${esc(s.carName)} · ${esc(s.vin)}</div><small>${esc(s.source.label)} · ${esc(s.protocol)}</small></div>
<div class="score"><b>${s.score}</b><small>из 100 · ${esc(s.verdictTitle)}</small></div></div>
<div class="cards"><div class="card"><small>Стоимость работ</small><b>${s.cost} ₽</b></div><div class="card"><small>Время работы</small><b>${s.minutes} мин</b></div><div class="card"><small>Параметров проверено</small><b>${ParameterCatalog.PARAMETERS.size}</b></div></div>
<div class="panel"><h2>Вердикт</h2><p>${esc(s.summary)}</p></div>
<h2>Состояние систем</h2><div class="panel"><table><tr><th>Система</th><th>Показание</th><th>Состояние</th></tr>$systemsRows</table></div>
<h2>Графики показаний</h2><div class="cards"><div class="card"><small>Обороты, об/мин</small>${rpmLine}</div><div class="card"><small>Температура ОЖ, °C</small>${coolLine}</div><div class="card"><small>Топливная коррекция, %</small>${stftLine}</div></div>
<h2>Рекомендации</h2>$findingsHtml
<h2>Коды неисправностей</h2><div class="panel"><table><tr><th>Код</th><th>Расшифровка</th></tr>$dtcRows</table></div>
<h2>Риски</h2><div class="panel"><ul>$risks</ul></div>
<h2>Все параметры (${ParameterCatalog.PARAMETERS.size})</h2><div class="panel"><table><tr><th>Параметр</th><th>Значение</th><th>Статус</th></tr>$paramRows</table></div>
<div class="foot">Документ сформирован ELMscan. Данные носят рекомендательный характер; точность вердикта зависит от марки автомобиля, протокола и подключения адаптера.</div>
</div></body></html>"""
    }

    private fun sparkline(values: List<Double>, color: String): String {
        // A line needs at least two points, so shorter input yields an empty chart element.
        if (values.size < 2) return "<svg class=\"chart\"></svg>"
        val min = values.min(); val max = values.max()
        // A near-zero range falls back to 1.0, so a flat series draws along the bottom instead of
        // dividing by zero.
        val span = (max - min).takeIf { it > 1e-4 } ?: 1.0
        val w = 260.0; val h = 62.0; val pad = 6.0
        // Points spread evenly across the 260-unit width, so the first x is 0 and the last is 260.
        val step = w / (values.size - 1)
        val pts = values.mapIndexed { i, v ->
            val x = i * step
            // The value is scaled into the band between pad and h - pad, with y inverted. For [10,
            // 20, 30]: span is 20 and step is 130, giving points "0,56 130,31 260,6".
            val y = h - pad - ((v - min) / span) * (h - pad * 2)
            "${x.toInt()},${y.toInt()}"
        }.joinToString(" ")
        return "<svg class=\"chart\" viewBox=\"0 0 260 62\" preserveAspectRatio=\"none\">" +
            "<polyline points=\"$pts\" fill=\"none\" stroke=\"$color\" stroke-width=\"2.5\" stroke-linejoin=\"round\"/></svg>"
    }

    /**
     * Exhaustive over ScanState, so adding a state breaks compilation until a label is given here.
     */
    internal fun statusLabel(s: ScanState) = when (s) {
        ScanState.OK -> "норма"; ScanState.WARN -> "внимание"; ScanState.CRITICAL -> "критично"
        ScanState.SCANNING -> "опрос"; ScanState.PENDING -> "нет данных"
    }

    internal fun priorityLabel(p: Priority) = when (p) {
        Priority.HIGH -> "Высокий приоритет"; Priority.MEDIUM -> "Средний приоритет"; Priority.INFO -> "Информация"
    }

    /**
     * The ampersand must be replaced first; otherwise the "&" inside "&lt;", "&gt;" and "&quot;"
     * would be escaped a second time into "&amp;lt;" and similar.
     */
    private fun esc(t: String) = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * A new formatter is created on each call, using the Russian locale and the device's default
     * time zone.
     */
    private fun dateOf(ts: Long) = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru"))
        .format(Date(ts))
}
