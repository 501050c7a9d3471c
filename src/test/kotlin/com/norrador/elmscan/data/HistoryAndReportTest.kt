/*
 * Tests HistoryRepository's JSON history in filesDir and ReportExporter's HTML under cacheDir on
 * the test application. session turns DEMO_VALUES plus a null CAT reading and P0303 into a session
 * analysed by DiagnosticAnalyzer; forgetEarlierTests runs in init, before any repository or
 * FileProvider use.
 */
package com.norrador.elmscan.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrador.elmscan.domain.ConnectionType
import com.norrador.elmscan.domain.DiagnosticAnalyzer
import com.norrador.elmscan.domain.DiagnosticSession
import com.norrador.elmscan.domain.LiveSnapshot
import com.norrador.elmscan.domain.ParameterCatalog
import com.norrador.elmscan.forgetEarlierTests
import com.norrador.elmscan.util.ReportExporter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HistoryAndReportTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val file = File(app.filesDir, "history.json")

    init {
        forgetEarlierTests()
    }

    private fun session(id: String, at: Long, car: String = "Vesta", vin: String = "VIN1"): DiagnosticSession {
        val snapshot = LiveSnapshot(at, ParameterCatalog.DEMO_VALUES + ("CAT" to null), listOf("P0303"))
        val v = DiagnosticAnalyzer.analyze(snapshot, source = ConnectionType.DEMO)
        return DiagnosticSession(id, at, car, vin, ConnectionType.DEMO, "Демо-протокол", v.score, v.title, v.summary,
            v.systems, v.findings, snapshot)
    }

    @Test
    fun sessionsRoundTripNewestFirstAndDelete() {
        val repo = HistoryRepository(app)
        repo.saveSession(session("a", 1_000))
        repo.saveSession(session("b", 2_000, car = "Other", vin = "VIN2"))
        repo.saveSession(session("c", 3_000))
        // A second HistoryRepository reads back what the first wrote, newest startedAt first.
        val loaded = HistoryRepository(app).load()
        assertEquals(listOf("c", "b", "a"), loaded.map { it.id })
        val original = session("c", 3_000)
        // The null CAT reading is the only difference after the round trip.
        assertEquals(original.copy(snapshot = original.snapshot.copy(values = original.snapshot.values - "CAT")), loaded[0])
        // For c the match is a, skipping b; b has another car name and VIN, so no earlier session
        // matches it.
        assertEquals("a", repo.latestForSameCar(loaded[0])!!.id)
        assertNull(repo.latestForSameCar(loaded[1]))

        repo.deleteSession("b")
        assertEquals(listOf("c", "a"), repo.load().map { it.id })
    }

    @Test
    fun historyKeepsAHundredAndSurvivesBadFiles() {
        val repo = HistoryRepository(app)
        // startedAt runs 0 to 100; the cap of 100 drops s0, the oldest.
        repeat(101) { repo.saveSession(session("s$it", it.toLong())) }
        val kept = repo.load()
        assertEquals(100, kept.size)
        assertEquals("s100", kept.first().id)
        assertEquals("s1", kept.last().id)

        // An entry without id and a bare number are dropped; the one with id survives, its unknown
        // source read as NONE despite the bad priority.
        file.writeText("""[{"startedAt": 5}, 7, {"id": "ok", "source": "MARS", "findings": [{"priority": "?"}]}]""")
        val ok = repo.load().single()
        assertEquals("ok" to ConnectionType.NONE, ok.id to ok.source)
        file.writeText("{not json")
        assertEquals(emptyList<DiagnosticSession>(), repo.load())
        // Unparsable content loads as empty and is kept aside as history.json.bad when the next
        // save writes a new file.
        repo.saveSession(session("new", 9_000))
        assertEquals("{not json", File(app.filesDir, "history.json.bad").readText())
    }

    @Test
    fun reportHoldsSystemsFindingsCodesAndParameters() {
        val s = session("r1", 1_000)
        val uri = ReportExporter.export(app, s)
        // Reports are named ELMscan-<id>.html under reports in cacheDir and shared through the
        // FileProvider authority.
        val html = File(app.cacheDir, "reports/ELMscan-r1.html").readText()
        assertEquals("content://com.norrador.elmscan.fileprovider/reports/ELMscan-r1.html", uri.toString())
        assertTrue(s.systems.all { "<td>${it.name}</td>" in html })
        assertTrue(s.findings.all { "<b>${it.title}</b>" in html })
        assertTrue("<td>P0303</td><td>${DtcDictionary.info("P0303").title}</td>" in html)
        assertTrue(ParameterCatalog.PARAMETERS.all { "<td>${it.name}</td>" in html })
        assertTrue("${s.cost} ₽" in html && "<b>${s.score}</b>" in html)
    }
}
