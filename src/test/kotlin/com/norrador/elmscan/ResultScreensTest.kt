/*
 * Walks the screens that present a finished scan: sensors and chart, verdict, history, the service
 * calculator and report export. Most tests start with runDemo and then build their expected texts
 * from the resulting state, ParameterCatalog or DtcDictionary, so they follow whatever the demo
 * produced.
 */
package com.norrador.elmscan

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrador.elmscan.data.DtcDictionary
import com.norrador.elmscan.domain.ConnectionType
import com.norrador.elmscan.domain.ParameterCatalog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class ResultScreensTest {
    @get:Rule
    val rule = appRule()
    /**
     * A getter, so each use reads the view model's current state rather than one captured before a
     * wait or tap.
     */
    private val state get() = rule.model.state.value

    private fun runDemo() {
        rule.onNodeWithText("Диагностика").performClick()
        rule.tap("Демо")
        rule.waitFor { state.verdict != null }
        // The verdict being in state does not mean the screen has composed it, hence the idle wait
        // before any node is looked up.
        rule.waitForIdle()
    }

    @Test
    fun sensorsShowEveryValueAndTheChartOfATappedOne() {
        runDemo()
        rule.onNodeWithText("Датчики").performClick()
        val rpm = ParameterCatalog.KEY_MAP.getValue("0C")
        // Built from the demo's own 0C reading through displayValue, so it matches whatever rpm
        // the demo gave.
        rule.show(ParameterCatalog.displayValue(rpm, state.snapshot.values["0C"])).assertExists()
        rule.tap(rpm.name)
        rule.show("График: ${rpm.name}").assertExists()
        rule.show("Отсчётов в сеансе: 16").assertExists()
        rule.show("Аппаратура кузова").assertExists()
    }

    @Test
    fun verdictShowsScoreFindingsAndCodes() {
        runDemo()
        val verdict = state.verdict!!
        rule.onNodeWithText("Вердикт").performClick()
        rule.show(verdict.title).assertExists()
        rule.onAllNodesWithText("${verdict.score}").onFirst().assertExists()
        rule.show(verdict.findings.first().title).assertExists()
        rule.show("Итого: ${verdict.totalCost} ₽ · ${verdict.totalMinutes} мин").assertExists()
        rule.show("P0303 — ${DtcDictionary.info("P0303").title}").assertExists()
        rule.tap("Стереть коды")
        // In demo mode erasing codes only brings up a notice that an adapter must be connected; it
        // is polled for since it can show after a later frame.
        rule.waitFor { rule.onAllNodesWithText("Сброс доступен с подключённым адаптером").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    @Config(qualifiers = "w411dp-h1600dp")
    fun historyListsOpensComparesAndDeletesSessions() {
        runDemo()
        runDemo()
        rule.onNodeWithText("История").performClick()
        assertEquals(2, rule.onAllNodesWithText("Открыть").fetchSemanticsNodes().size)
        assertTrue(state.sessions[0].startedAt >= state.sessions[1].startedAt)
        rule.onAllNodesWithText("Открыть").onFirst().performClick()
        rule.show("Сравнение сессий").assertExists()
        rule.show("← К списку").performClick()
        rule.onAllNodesWithContentDescription("Удалить").onFirst().performClick()
        rule.waitForIdle()
        assertEquals(1, state.sessions.size)
        assertEquals(1, rule.onAllNodesWithText("Открыть").fetchSemanticsNodes().size)
    }

    /**
     * Compares each of the node's texts with non-breaking spaces turned into plain ones, so an
     * amount grouped with a non-breaking separator still matches.
     */
    private fun figure(text: String) = SemanticsMatcher("shows $text") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.replace('\u00A0', ' ') == text }
    }

    @Test
    fun serviceCalculatorFollowsTheSlider() {
        rule.onNodeWithText("Сервис").performClick()
        for (text in listOf("158 400 ₽", "190 080 ₽", "348 480 ₽")) rule.onNode(figure(text)).assertExists()
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(50f) }
        // In both sets the second sum is 1.2 times the first and the third is their total (158 400
        // + 190 080 = 348 480).
        for (text in listOf("330 000 ₽", "396 000 ₽", "726 000 ₽")) rule.onNode(figure(text)).assertExists()
    }

    @Test
    fun reportIsExportedAndSharedAndResetDropsTheDemo() {
        rule.tap("Экспорт")
        // Exporting before any scan only gives a toast; the single() below shows it wrote no file.
        assertEquals("Сначала выполните сканирование", state.toast)
        runDemo()
        rule.tap("Экспорт")
        val report = File(rule.activity.cacheDir, "reports").listFiles()!!.single()
        val html = report.readText()
        assertTrue("P0303" in html && state.verdict!!.findings.first().title in html)
        // The export started a chooser wrapping an HTML share whose stream is the report's
        // FileProvider URI.
        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/html", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.norrador.elmscan.fileprovider/reports/${report.name}", uri.toString())

        rule.tap("Сбросить")
        assertNull(state.verdict)
        assertEquals(ConnectionType.NONE, state.connection)
    }
}
