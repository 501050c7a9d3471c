/*
 * Drives the demo scan through MainActivity and its view model: tapping Демо starts it, waitFor
 * runs the looper and compose clock until a verdict appears, and then both the state and the
 * screen are checked.
 */
package com.norrador.elmscan

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrador.elmscan.domain.ConnectionType
import com.norrador.elmscan.domain.ScanState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DiagnosticsTest {
    @get:Rule
    val rule = appRule()

    @Test
    fun demoRevealsSystemsAndGivesVerdictSavedToHistory() {
        rule.tap("Демо")
        val state = rule.model.state
        rule.waitFor { state.value.verdict != null }
        val s = state.value
        assertEquals(ConnectionType.DEMO, s.connection)
        assertEquals(1f, s.scanProgress)
        assertEquals(47, s.snapshot.values.size)
        assertEquals(listOf("P0303"), s.snapshot.dtc)
        assertTrue(s.systems.none { it.state == ScanState.PENDING })
        assertEquals(1, s.sessions.size)
        // The state is read straight from the view model; the composition is let settle before the
        // screen is searched for what it shows.
        rule.waitForIdle()
        rule.show(s.verdict!!.title).assertExists()
        rule.show("8 / 8").assertExists()
    }
}
