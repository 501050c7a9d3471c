/*
 * Turns one live snapshot of sensor values and trouble codes, plus an optional list of earlier
 * snapshots, into a Verdict. analyze runs its rule blocks in a fixed order: a dictionary lookup
 * for each code, a misfire fallback from the MIS counter, then fuel trim, coolant, voltage,
 * catalyst and drift checks. Each block appends Findings to one list. That list then drives the
 * health score, title, summary, risks and maintenance lines, while buildSystems reads the raw
 * values again to build eight system cards. No state is kept between calls.
 */
package com.norrador.elmscan.domain

import com.norrador.elmscan.data.DtcDictionary
import java.util.Locale
import kotlin.math.abs

/**
 * Экспертный анализ снимка показаний.
 * Чистая логика: values + DTC → Verdict (финдинги + карточки систем + риски + ТО).
 */
object DiagnosticAnalyzer {

    /**
     * Cylinder numbers 1..8 mapped to ordinal forms for misfire titles; the code only looks up
     * numbers inside this range.
     */
    private val RU_CYLINDER = mapOf(
        1 to "1-му", 2 to "2-му", 3 to "3-му", 4 to "4-му",
        5 to "5-му", 6 to "6-му", 7 to "7-му", 8 to "8-му",
    )

    fun analyze(
        snapshot: LiveSnapshot,
        history: List<LiveSnapshot> = emptyList(),
        source: ConnectionType = ConnectionType.NONE,
    ): Verdict {
        val v = snapshot.values
        val dtc = snapshot.dtc

        val findings = mutableListOf<Finding>()

        // ---- 1. DTC из словаря ----
        for (code in dtc) {
            // Upper-casing lets lower-case codes still match the dictionary and the prefix checks.
            val upper = code.uppercase()
            val info = DtcDictionary.info(upper)
            // A five-character code such as "P0303" names the cylinder in its last digit: the map
            // gives "3-му", the template adds "-му", and the replace collapses "3-му-му" back to
            // "3-му"; "P0300" yields 0, outside 1..8, so the dictionary title is used.
            val systemName = if (upper.startsWith("P030") && upper.length == 5) {
                val c = upper.last().digitToIntOrNull()
                if (c != null && c in 1..8)
                    "Зажигание — пропуски по ${RU_CYLINDER[c]}-му цилиндру".replace("-му-му", "-му")
                else "Зажигание — ${info.title.lowercase()}"
            } else {
                "${info.system} — ${info.title.lowercase()}"
            }
            // One finding per entry in dtc, so a duplicated code produces two findings and is
            // penalised twice.
            findings += Finding(
                title = systemName,
                reason = info.cause,
                action = info.diagnosis,
                priority = info.severity,
                system = info.system,
                costRub = info.avgCostRub,
                minutes = info.laborMinutes,
            )
        }
        // псевдо-код по счётчику пропусков Mode 06 (если P030X не пришёл, а MIS есть)
        val mis = v["MIS"]
        // Any P030 prefix counts, including "P0300", so such a code suppresses the fallback even
        // when no cylinder can be derived.
        val hasP030Any = dtc.any { it.uppercase().startsWith("P030") }
        // A missing MIS value is treated as 0.0 and never triggers the fallback.
        if (!hasP030Any && (mis ?: 0.0) >= 1.0) {
            findings += Finding(
                title = "Зажигание — пропуски зажигания",
                reason = "Счётчик пропусков Mode 06 показывает цилиндры с нестабильным сгоранием.",
                action = "Проверить свечи и катушки, затем сбросить адаптации.",
                priority = Priority.HIGH, system = "Зажигание",
                costRub = 2400, minutes = 40,
            )
        }

        // ---- 2. Проценты коррекции топлива ----
        val stft = v["06"] ?: 0.0
        // Missing PIDs 06 or 07 count as zero, so a snapshot carrying only one trim still yields a
        // total.
        val ltft = v["07"] ?: 0.0
        val fuelTotal = stft + ltft
        // Trims are summed before the check, so opposite signs cancel: +10 and −9 give 1.0 and no
        // finding, while +4.0 and +2.5 give 6.5, which is MEDIUM.
        if (abs(fuelTotal) >= 3.0) {
            val s = abs(fuelTotal)
            val prio = when {
                s >= 15.0 -> Priority.HIGH
                s >= 5.0  -> Priority.MEDIUM
                else      -> Priority.INFO
            }
            // INFO trim findings carry zero cost and minutes and add nothing to the penalty below.
            findings += Finding(
                title = "Топливная коррекция ${signedPercent(fuelTotal)}",
                reason = when {
                    s >= 15.0 -> "Коррекция выходит за пределы адаптации — вероятен подсос воздуха или проблема с топливом."
                    s >= 5.0  -> "Значение выше эталонного диапазона — проверьте лямбда-зонд и герметичность впуска."
                    else      -> "В пределах нормы. Рекомендуется контроль через 3 000 км."
                },
                action = when {
                    s >= 15.0 -> "Проверить Pressure/MAF, форсунки и лямбда-зонд."
                    s >= 5.0  -> "Проверить лямбда-зонд и герметичность впуска."
                    else      -> "Контроль через 3 000 км, замену не требуется."
                },
                priority = prio, system = "Топливная система",
                costRub = if (prio == Priority.INFO) 0 else 2500,
                minutes = if (prio == Priority.INFO) 0 else 45,
            )
        }

        // ---- 3. ОЖ: °C ----
        v["05"]?.let { ect ->
            when {
                // Branches are checked top down, so 120 °C matches only this one; readings from 70
                // through 105 inclusive produce no finding.
                ect >= 115 -> findings += Finding(
                    "Охлаждение — перегрев двигателя",
                    "Температура ОЖ выше критической отметки.",
                    "Остановить движение, проверить термостат, насос и радиатор.",
                    Priority.HIGH, "Охлаждение", 6500, 90,
                )
                ect > 105 -> findings += Finding(
                    "Охлаждение — повышенная температура",
                    "Двигатель работает hotter расчётного режима.",
                    "Проверить термостат и систему охлаждения.",
                    Priority.MEDIUM, "Охлаждение", 3500, 60,
                )
                ect < 70 -> findings += Finding(
                    "Охлаждение — двигатель не прогревается",
                    "Термостат может быть заклинен в открытом положении.",
                    "Заменить термостат, проверить датчик температуры.",
                    Priority.MEDIUM, "Охлаждение", 3500, 60,
                )
            }
        }

        // ---- 4. Напряжение: В ----
        v["BATT"]?.let { volt ->
            when {
                // 11.0 V matches only this first branch; readings from 12.2 through 14.8 V
                // inclusive produce no finding.
                volt < 11.5 -> findings += Finding(
                    "Электроника — низкое напряжение",
                    "Напряжение бортсети ниже допустимого.",
                    "Проверить аккумулятор и генератор.",
                    Priority.HIGH, "Электроника", 4500, 40,
                )
                volt < 12.2 -> findings += Finding(
                    "Электроника — генератор недозаряжает",
                    "Напряжение на холостых оборотах ниже нормы.",
                    "Проверить генератор и аккумулятор.",
                    Priority.MEDIUM, "Электроника", 4500, 40,
                )
                volt > 14.8 -> findings += Finding(
                    "Электроника — повышенное напряжение",
                    "Регулятор напряжения работает некорректно.",
                    "Проверить генератор и регулятор.",
                    Priority.MEDIUM, "Электроника", 3500, 40,
                )
            }
        }

        // ---- 5. Катализатор: % ----
        v["CAT"]?.let { cat ->
            if (cat < 92.0) findings += Finding(
                "Контрольные датчики — катализатор",
                "Эффективность катализатора снижена.",
                "Сначала устранить пропуски, затем проверить катализатор.",
                Priority.HIGH, "Контрольные датчики", 18000, 120,
            )
        }

        // ---- 6. Дрейф показаний по истории кадров ----
        detectDrift(history, "14", 0.12, "Лямбда-зонд 1", "Лямбда-зонды", 4500)?.let { findings += it }
        // Both drift checks read only the history list, never the current snapshot's values.
        detectDrift(history, "06", 6.0, "Краткосрочная коррекция", "Топливная система", 2500)?.let { findings += it }

        // ---- Итоговый балл и вердикт ----
        val penalty = findings.map {
            // Example: two HIGH and one MEDIUM finding give 13 + 13 + 6 = 32, so health is 68.
            when (it.priority) {
                Priority.HIGH -> 13; Priority.MEDIUM -> 6; Priority.INFO -> 0
            }
        }.sum()
        // The floor keeps the score at 10 or above, so eight HIGH findings (penalty 104) still
        // give 10.
        val health = (100 - penalty).coerceIn(10, 100)

        // Checked in order: a HIGH finding costing at least 15 000 (such as the catalyst finding
        // at 18 000, or a costly dictionary code) outranks a plain HIGH one.
        val title = if (findings.any { it.priority == Priority.HIGH && it.costRub >= 15_000 })
            "Требуется срочный ремонт"
        else if (findings.any { it.priority == Priority.HIGH })
            "Требуется внимание"
        else if (findings.any { it.priority == Priority.MEDIUM })
            "Есть замечания"
        else "Хорошее состояние"

        val summary = when {
            // Only reached when no rule fired at all.
            findings.isEmpty() -> "Все проверенные системы в норме. Рекомендуется плановое обслуживание."
            // Exactly one non-INFO finding in the ignition system gets a reassuring summary; any
            // INFO findings alongside it are ignored.
            findings.filter { it.priority != Priority.INFO }.size == 1 &&
                findings.first { it.priority != Priority.INFO }.system == "Зажигание" ->
                "Двигатель исправен. Обнаружена одна рекомендация по системе зажигания — остальные системы в норме."
            else -> {
                // The first finding in insertion order leads the summary, so dictionary codes come
                // before computed findings.
                val head = findings.first()
                "Обнаружено рекомендаций: ${findings.size}. ${head.system}: ${head.title.lowercase()}."
            }
        }

        // ---- Карточки систем (для UI) — вшиты в Verdict ----
        val systems = buildSystems(v, dtc, findings)
        // Risks and maintenance depend only on the finished findings list and the connection
        // source, not on raw values.
        val risks = buildRisks(findings)
        val maintenance = buildMaintenance(findings, source)

        return Verdict(health, title, summary, findings, systems, risks, maintenance)
    }

    // ---- Дрейф: сравнение min/max выбранного PID по кадрам истории ----
    private fun detectDrift(
        history: List<LiveSnapshot>, key: String, threshold: Double,
        label: String, system: String, costRub: Int,
    ): Finding? {
        // At least five frames are required, and at least five of them must carry the key; frames
        // missing it are skipped rather than treated as zero.
        if (history.size < 5) return null
        val series = history.mapNotNull { it.values[key] }
        if (series.size < 5) return null
        // max − min is never negative, so the formatted spread always starts with "+"; lambda
        // readings from 0.10 to 0.85 give 0.75, well over 0.12.
        val drift = (series.maxOrNull()!! - series.minOrNull()!!)
        if (drift < threshold) return null
        return Finding(
            title = "Дрейф показаний — $label",
            reason = "Разброс показаний ${signedNumber(drift)} за сеанс превышает эталонный.",
            action = "Проверить датчик и проводку, при подтверждении заменить.",
            priority = Priority.MEDIUM, system = system,
            costRub = costRub, minutes = 50,
        )
    }

    // ---- Карточки систем (8 модулей) ----
    private fun hasDtc(dtc: List<String>, prefix: String) =
        dtc.any { it.uppercase().startsWith(prefix) }

    private fun buildSystems(
        v: Map<String, Double?>,
        dtc: List<String>,
        findings: List<Finding>,
    ): List<SystemResult> {
        // The trim total is recomputed from raw values here, so card states follow the same
        // thresholds as the findings but independently of them.
        val stft = v["06"] ?: 0.0
        val fuelTotal = stft + (v["07"] ?: 0.0)
        val ect = v["05"]
        val map = v["0B"]
        val catPct = v["CAT"]
        // A missing BODY value defaults to 1.0, which counts as healthy.
        val body = v["BODY"] ?: 1.0

        // ЭБУ двигателя
        val engineDtc = dtc.filter { it.uppercase().startsWith("P01") || it.uppercase().startsWith("P06") }
        // Shows the first P01 or P06 code found; other codes do not affect this card.
        val engineCard = system(
            "ЭБУ двигателя",
            if (engineDtc.isEmpty()) "OK" else engineDtc.first(),
            if (engineDtc.isEmpty()) ScanState.OK else ScanState.WARN,
        )

        // Топливная система
        val fuelCard = system(
            "Топливная система",
            if (v["06"] == null) "—" else signedPercent(fuelTotal),
            when {
                // Thresholds are tested before the null check, so with 06 missing, a large LTFT
                // alone can still mark the card WARN or CRITICAL while its text shows "—".
                abs(fuelTotal) >= 15.0 -> ScanState.CRITICAL
                abs(fuelTotal) >= 5.0  -> ScanState.WARN
                // PENDING only when 06 is missing and the total stays under 5.
                v["06"] == null        -> ScanState.PENDING
                else                   -> ScanState.OK
            },
        )

        // Лямбда
        val lambdaCard = system(
            "Лямбда-зонды",
            v["14"]?.let { "${fmtDecimal(it, 2)} В" } ?: "—",
            v["14"]?.let { toScanState(ParameterCatalog.KEY_MAP["14"]!!.statusOf(it)) } ?: ScanState.PENDING,
        )

        // Зажигание
        val hasIgnition = hasDtc(dtc, "P030") || (v["MIS"] ?: 0.0) >= 1.0
        // Flags ignition when any P030 code is present or when the MIS counter is at least 1,
        // matching the triggers for ignition findings in analyze.
        val ignitionCard = system(
            "Зажигание",
            if (hasIgnition) "пропуски" else "OK",
            if (hasIgnition) ScanState.WARN else ScanState.OK,
        )

        // Охлаждение
        val coolingCard = system(
            "Охлаждение",
            ect?.let { "${it.toInt()} °C" } ?: "—",
            ect?.let { toScanState(ParameterCatalog.KEY_MAP["05"]!!.statusOf(it)) } ?: ScanState.PENDING,
        )

        // Впуск / наддув
        val boostCard = system(
            "Впуск и наддув",
            map?.let { "${fmtDecimal(it / 100.0, 1)} бар" } ?: "—",
            map?.let { toScanState(ParameterCatalog.KEY_MAP["0B"]!!.statusOf(it)) } ?: ScanState.PENDING,
        )

        // Контрольные датчики / катализатор
        val catCard = system(
            "Контрольные датчики",
            if (catPct == null && !hasDtc(dtc, "P04") && !hasDtc(dtc, "P042")) "OK"
            else if (catPct != null && catPct < 92 || hasDtc(dtc, "P042")) "катализатор" else "OK",
            if ((catPct ?: 100.0) < 92.0 || hasDtc(dtc, "P042")) ScanState.WARN else ScanState.OK,
        )

        // Аппаратура кузова
        val bodyOk = body >= 1.0 && !hasDtc(dtc, "U")
        // Any code starting with "U" or a BODY value below 1.0 marks the card; the text and the
        // state test the same two conditions, so they always agree.
        val bodyCard = system(
            "Аппаратура кузова",
            if (bodyOk) "OK" else "проверить",
            if (body < 1.0 || hasDtc(dtc, "U")) ScanState.WARN else ScanState.OK,
        )

        // The card order is fixed and the list always holds eight entries.
        return listOf(engineCard, fuelCard, lambdaCard, ignitionCard, coolingCard, boostCard, catCard, bodyCard)
    }

    private fun system(
        name: String,
        status: String,
        state: ScanState,
    ) = SystemResult(name, status, state)

    /**
     * Risks match findings by exact system string, so dictionary codes whose system name equals
     * one of these strings trigger them too.
     */
    private fun buildRisks(findings: List<Finding>): List<String> {
        val risks = mutableListOf<String>()
        if (findings.any { it.system == "Зажигание" }) risks +=
            "Пропуски зажигания могут повредить катализатор — не откладывайте замену свечей."
        // INFO-level trim findings are excluded so that small corrections raise no risk.
        if (findings.any { it.system == "Топливная система" && it.priority != Priority.INFO }) risks +=
            "Длительная работа с некорректными коррекциями увеличивает расход и износ катализатора."
        if (findings.any { it.system == "Охлаждение" }) risks +=
            "Перегрев или недогрев ускоряет износ двигателя — держите температуру в диапазоне 80–105 °C."
        if (findings.any { it.system == "Электроника" }) risks +=
            "Нестабильное напряжение сказывается на работе всех блоков управления."
        // The fallback line ensures the list is never empty.
        if (risks.isEmpty()) risks += "Критических рисков не обнаружено — двигатель работает в расчётном режиме."
        return risks
    }

    private fun buildMaintenance(findings: List<Finding>, source: ConnectionType): List<String> {
        val list = mutableListOf<String>()
        // Matches by title text, which covers the trim finding and the "Краткосрочная коррекция"
        // drift finding, plus any dictionary title containing the word.
        if (findings.any { it.title.contains("коррекция", ignoreCase = true) })
            list += "Топливные коррекции: контроль через 3 000 км."
        if (findings.any { it.system == "Зажигание" })
            list += "Катушки зажигания: контроль через 10 000 км после замены свечей."
        // The three fixed lines below are always appended, so the list holds at least three
        // entries.
        list += "Масло и фильтр: интервал 10 000 км / 12 месяцев."
        list += "Воздушный фильтр: контроль каждые 15 000 км."
        list += "Источник данных: ${source.label}. Точность вердикта зависит от марки автомобиля, полноты протокола и корректности подключения адаптера."
        return list
    }

    /**
     * UNKNOWN maps to PENDING, the same state a card gets when the value is missing.
     */
    private fun toScanState(status: SensorStatus) = when (status) {
        SensorStatus.GOOD     -> ScanState.OK
        SensorStatus.WARN     -> ScanState.WARN
        SensorStatus.CRITICAL -> ScanState.CRITICAL
        SensorStatus.UNKNOWN  -> ScanState.PENDING
    }

    // ---- Форматирование чисел по-русски (десятичная запятая) ----
    private fun signedPercent(v: Double) = (if (v >= 0) "+" else "−") + fmtDecimal(abs(v), 1) + "%"
    /**
     * Zero prints with "+"; negatives use the Unicode minus sign rather than a hyphen.
     */
    private fun signedNumber(v: Double) = (if (v >= 0) "+" else "−") + fmtDecimal(abs(v), 2)
    /**
     * Locale.ROOT pins the dot separator whatever the device locale, which the replace then turns
     * into a comma: 6.54 with one digit becomes "6.5", then "6,5".
     */
    private fun fmtDecimal(v: Double, digits: Int): String =
        "%.${digits}f".format(Locale.ROOT, v).replace('.', ',')
}
