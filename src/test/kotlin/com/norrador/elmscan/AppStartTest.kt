/*
 * Start-up test. After launch through appRule, the title, the disconnected status and the
 * diagnostics header must be present. Each bottom tab is then clicked and a text that only its
 * screen shows is expected, ending back on diagnostics. Finally, the connection icon must open the
 * adapter screen.
 */
package com.norrador.elmscan

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule
    val rule = appRule()

    @Test
    fun barTabsAndConnectionIconOpenTheirScreens() {
        rule.onNodeWithText("ELM Scan").assertExists()
        rule.onNodeWithText("Нет подключения").assertExists()
        rule.onNodeWithText("Диагностика автомобиля").assertExists()
        // The verdict tab is checked by its empty-state text, so the app must start without a
        // verdict.
        val screens = listOf(
            "Датчики" to "Обороты двигателя",
            "Вердикт" to "Вердикта пока нет — запустите сканирование или демо на вкладке «Диагностика».",
            "История" to "Сохранённые сессии",
            "Сервис" to "Для автосервисов",
            "Диагностика" to "Диагностика автомобиля",
        )
        for ((tab, text) in screens) {
            rule.onNodeWithText(tab).performClick()
            rule.onNodeWithText(text).assertExists()
        }
        rule.onNodeWithContentDescription("Подключение").performClick()
        rule.onNodeWithText("Подключение адаптера").assertExists()
    }
}
