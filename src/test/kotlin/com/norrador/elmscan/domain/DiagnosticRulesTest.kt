/*
 * Plain JVM tests, no Robolectric runner, of DiagnosticAnalyzer's scoring and findings,
 * ParameterCatalog's decoding and display, and DtcDictionary's lookups. analyze builds a snapshot
 * from readings, codes and history and names Wi-Fi as the source; rule tests start from clean and
 * change only the readings a rule looks at.
 */
package com.norrador.elmscan.domain

import com.norrador.elmscan.data.DtcDictionary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagnosticRulesTest {
    /** A healthy car: the demo readings without misfires and with centred fuel trims. */
    private val clean = ParameterCatalog.DEMO_VALUES + mapOf("MIS" to 0.0, "06" to 0.0)

    private fun analyze(values: Map<String, Double?>, dtc: List<String> = emptyList(), history: List<LiveSnapshot> = emptyList()) =
        DiagnosticAnalyzer.analyze(LiveSnapshot(values = values, dtc = dtc), history, ConnectionType.WIFI)

    @Test
    fun cleanSnapshotIsInGoodState() {
        val v = analyze(clean)
        assertEquals(100, v.score)
        assertEquals("Хорошее состояние", v.title)
        assertEquals("Все проверенные системы в норме. Рекомендуется плановое обслуживание.", v.summary)
        assertEquals(ParameterCatalog.SYSTEM_NAMES, v.systems.map { it.name })
        assertTrue(v.systems.all { it.state == ScanState.OK })
        assertEquals(listOf("Критических рисков не обнаружено — двигатель работает в расчётном режиме."), v.risks)
        assertTrue(v.maintenance.last().startsWith("Источник данных: ELM327 · Wi-Fi."))
    }

    @Test
    fun codesBecomeFindingsWithCylinderAndDictionaryText() {
        val misfire = analyze(clean, listOf("P0301"))
        assertEquals("Зажигание — пропуски по 1-му цилиндру", misfire.findings.single().title)
        // One misfire code takes the score from 100 to 87 and turns the system at index 3 to WARN.
        assertEquals(87, misfire.score)
        assertEquals("Требуется внимание", misfire.title)
        assertTrue(misfire.summary.startsWith("Двигатель исправен. Обнаружена одна рекомендация по системе зажигания"))
        assertEquals(ScanState.WARN, misfire.systems[3].state)

        val v = analyze(clean, listOf("P0420", "U0100"))
        assertEquals(DtcDictionary.info("P0420").avgCostRub, v.findings[0].costRub)
        // The summary counts the findings and quotes the first one's system and lowered title.
        assertEquals("Обнаружено рекомендаций: 2. ${v.findings[0].system}: ${v.findings[0].title.lowercase()}.", v.summary)
        assertEquals(ScanState.WARN, v.systems[7].state)
        assertEquals(v.findings.sumOf { it.costRub }, v.totalCost)
    }

    @Test
    fun fuelTrimCoolantVoltageAndCatalystThresholds() {
        val medium = analyze(clean + mapOf("06" to 4.2, "07" to 2.1)).findings.single()
        // The title carries the sum of both trims: 4.2 + 2.1 = 6.3, written with a decimal comma;
        // 10 + 6 = 16 gives HIGH.
        assertEquals("Топливная коррекция +6,3%", medium.title)
        assertEquals(Priority.MEDIUM, medium.priority)
        assertEquals(Priority.HIGH, analyze(clean + mapOf("06" to 10.0, "07" to 6.0)).findings.single().priority)
        assertEquals(Priority.INFO, analyze(clean + mapOf("06" to -3.5)).findings.single().priority)

        fun single(key: String, value: Double) = analyze(clean + (key to value)).findings.map { it.title to it.priority }
        assertEquals(listOf("Охлаждение — перегрев двигателя" to Priority.HIGH), single("05", 115.0))
        assertEquals(listOf("Охлаждение — повышенная температура" to Priority.MEDIUM), single("05", 106.0))
        // Coolant bands from these cases: 115 HIGH, 106 MEDIUM, 105 nothing, 60 not warmed up.
        assertEquals(emptyList<Pair<String, Priority>>(), single("05", 105.0))
        assertEquals(listOf("Охлаждение — двигатель не прогревается" to Priority.MEDIUM), single("05", 60.0))
        assertEquals(listOf("Электроника — низкое напряжение" to Priority.HIGH), single("BATT", 11.4))
        assertEquals(listOf("Электроника — генератор недозаряжает" to Priority.MEDIUM), single("BATT", 12.0))
        assertEquals(listOf("Электроника — повышенное напряжение" to Priority.MEDIUM), single("BATT", 15.0))

        val cat = analyze(clean + ("CAT" to 80.0))
        assertEquals("Требуется срочный ремонт", cat.title)
        assertEquals(ScanState.WARN, cat.systems[6].state)
    }

    @Test
    fun driftOverFiveFramesIsReported() {
        // Sensor 14 climbs 0.10 to 0.80 over five frames; the finding quotes the +0,70 rise, and
        // four frames are not enough to report it.
        val frames = listOf(0.10, 0.30, 0.50, 0.70, 0.80).map { LiveSnapshot(values = clean + ("14" to it)) }
        val drift = analyze(clean, history = frames).findings.single()
        assertEquals("Дрейф показаний — Лямбда-зонд 1", drift.title)
        assertTrue(drift.reason.contains("+0,70"))
        assertTrue(analyze(clean, history = frames.take(4)).findings.isEmpty())
    }

    @Test
    fun pidDecodingAndDisplay() {
        // Worked cases: 05 is byte A - 40, so 0x7F = 127 gives 87; 0C is the word / 4, so 0x1AF8 =
        // 6904 gives 1726, with lower case and spaces accepted.
        assertEquals(87.0, ParameterCatalog.decode("05", "7F")!!, 0.0)
        assertEquals(1726.0, ParameterCatalog.decode("0C", "1a f8")!!, 0.0)
        // 14 is byte A / 200, so 0xC4 = 196 gives 0.98 V; 14T reads byte B as a trim, so 0x60 = 96
        // gives 96 / 1.28 - 100 = -25.
        assertEquals(0.98, ParameterCatalog.decode("14", "C4 60")!!, 1e-9)
        assertEquals(-25.0, ParameterCatalog.decode("14T", "C4 60")!!, 1e-9)
        assertEquals(1.0, ParameterCatalog.decode("34", "80 00")!!, 1e-9)
        assertEquals(24.0, ParameterCatalog.decode("30", "18")!!, 0.0)
        // 5E: 0x0200 = 512 × 0.05 = 25.6; 22: 0x1388 = 5000 × 0.079 = 395; 06: 0x86 = 134 gives
        // (134 - 128) × 100 / 128 = 4.6875.
        assertEquals(25.6, ParameterCatalog.decode("5E", "02 00")!!, 1e-9)
        assertEquals(100.0, ParameterCatalog.decode("43", "00 FF")!!, 1e-9)
        assertEquals(395.0, ParameterCatalog.decode("22", "13 88")!!, 1e-9)
        assertEquals(4.6875, ParameterCatalog.decode("06", "86")!!, 1e-9)
        // An unknown key yields byte A as is, and a reply with no hex bytes yields null.
        assertEquals(0x2A.toDouble(), ParameterCatalog.decode("99", "2A 10")!!, 0.0)
        assertNull(ParameterCatalog.decode("0C", " ?>"))

        val defs = ParameterCatalog.KEY_MAP
        // 2400.2 rpm is shown rounded, decimals use a comma, 3A shows a fuel-type name, and a
        // missing value shows a dash.
        assertEquals("2400 об/мин", ParameterCatalog.displayValue(defs.getValue("0C"), 2400.2))
        assertEquals("0,98 В", ParameterCatalog.displayValue(defs.getValue("14"), 0.98))
        assertEquals("Дизель", ParameterCatalog.displayValue(defs.getValue("3A"), 2.0))
        assertEquals("—", ParameterCatalog.displayValue(defs.getValue("05"), null))
        // For 0C, 7200 is CRITICAL, 6600 WARN and 800 GOOD.
        assertEquals(SensorStatus.CRITICAL, defs.getValue("0C").statusOf(7200.0))
        assertEquals(SensorStatus.WARN, defs.getValue("0C").statusOf(6600.0))
        assertEquals(SensorStatus.GOOD, defs.getValue("0C").statusOf(800.0))
        assertEquals(47, ParameterCatalog.PARAMETERS.size)
    }

    @Test
    fun dictionaryExactPrefixAndFallbackLookups() {
        // Lookup ignores case; P0305 gets a generic misfire title carrying the code, and an
        // unknown code falls back to MEDIUM at 2000 ₽.
        assertEquals("Пропуски в 3-м цилиндре", DtcDictionary.info("p0303").title)
        assertEquals("Пропуски зажигания (P0305)", DtcDictionary.info("P0305").title)
        assertEquals("Лямбда-зонды", DtcDictionary.info("P0136").system)
        assertEquals("Ошибка обмена данными (U0100)", DtcDictionary.info("U0100").title)
        val unknown = DtcDictionary.info("P0999")
        assertEquals("Код неисправности P0999", unknown.title)
        assertEquals(Priority.MEDIUM to 2000, unknown.severity to unknown.avgCostRub)
    }
}
