/*
 * Robolectric tests of the connection screen's settings and side panels. The first test saves
 * protocol, car name and VIN to the elmscan preferences, then connects over Wi-Fi to Elm327Stub on
 * a local port. It checks the protocol fallback, the saved session, and that the VIN read from the
 * car replaces the typed one. The second test denies the Bluetooth permission request and expects
 * the prompt to stay. The third runs the demo, opens an FAQ answer and checks the developer card.
 */
package com.norrador.elmscan

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrador.elmscan.ui.ConnectionStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.Elm327Stub

@RunWith(AndroidJUnit4::class)
class ConnectionSettingsTest {
    @get:Rule
    val rule = appRule()

    @Test
    fun protocolCarNameAndVinAreSavedAndUsed() {
        rule.onNodeWithContentDescription("Подключение").performClick()
        // The VIN field is found by its label and its content replaced; the car-name field is then
        // found by its current value.
        rule.show("VIN").performTextReplacement("XTA000TEST0000001")
        rule.show(rule.model.state.value.carName).performTextReplacement("Lada Vesta")
        rule.tap("Сохранить")
        rule.tap("Авто")
        // Picking a protocol from the menu is enough to persist it, while car name and VIN are
        // saved by the Save tap.
        rule.onNodeWithText("CAN 29 bit · 500 kbps").performClick()
        val prefs = rule.activity.getSharedPreferences("elmscan", 0)
        assertEquals("CAN29_500", prefs.getString("protocol", null))
        assertEquals("Lada Vesta", prefs.getString("carName", null))
        assertEquals("XTA000TEST0000001", prefs.getString("vin", null))

        // The car answers on CAN 11 bit only: ATSP7 fails its probe and the client falls back to ATSP6.
        val stub = Elm327Stub()
        rule.show("IP-адрес адаптера").performTextReplacement("127.0.0.1")
        // The port number returned by listen(0) is typed into the port field.
        rule.show("Порт").performTextReplacement("${stub.listen(0)}")
        rule.tap("Подключиться")
        val state = rule.model.state
        rule.waitFor { state.value.stage == ConnectionStage.CONNECTED && state.value.verdict != null }
        // The listener is closed before its command log is read.
        stub.close()
        val commands = stub.commands()
        // ATSP7 must appear before ATSP6. If either is missing, indexOf returns -1 and the range
        // check fails.
        assertTrue(commands.indexOf("ATSP7") in 0 until commands.indexOf("ATSP6"))
        val session = state.value.sessions.first()
        assertEquals("Lada Vesta", session.carName)
        // The VIN read from the car replaces the typed one, both in the session and in the
        // preferences.
        assertEquals("XTA21700080123456", session.vin)
        assertEquals("XTA21700080123456", prefs.getString("vin", null))
        // The session's protocol reflects the fallback, not the chosen 29-bit setting.
        assertEquals("ISO 15765-4 CAN 11 бит 500 кбит/с", session.protocol)
    }

    @Test
    fun bluetoothWithoutPermissionAsksForIt() {
        rule.onNodeWithContentDescription("Подключение").performClick()
        rule.show("Нужно разрешение на Bluetooth. Без него список сопряжённых устройств недоступен.").assertExists()
        rule.tap("Разрешить Bluetooth")
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(Manifest.permission.BLUETOOTH_CONNECT in request.requestedPermissions)
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in request.requestedPermissions)
        // The deprecated Activity callback is called by hand, with every requested permission
        // denied.
        @Suppress("DEPRECATION")
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
            )
        }
        rule.waitForIdle()
        rule.show("Разрешить Bluetooth").assertExists()
        // The log must hold exactly two lines reporting the denied connect permission.
        assertEquals(2, rule.model.state.value.connectionLog.count { "разрешение подключения=false" in it })
    }

    @Test
    fun statusCardDemoFaqAndDeveloperCard() {
        rule.onNodeWithContentDescription("Подключение").performClick()
        rule.show("Демо").performClick()
        rule.waitFor { rule.model.state.value.verdict != null }
        rule.show("Подключено: Сканирование завершено").assertExists()

        val answer = "Да. База протоколов, эталонные диапазоны и логика вердиктов хранятся локально. " +
            "Интернет нужен только для обновлений и отправки отчёта."
        // The answer must stay hidden until its question is tapped.
        rule.onNodeWithText(answer).assertDoesNotExist()
        rule.tap("Работает ли без интернета?")
        rule.show(answer).assertExists()
        rule.show("Иванов Пётр Сергеевич").assertExists()
        rule.onNodeWithContentDescription("Фотография разработчика").assertExists()
        // No mail app here: the address's button leaves the app as it was.
        shadowOf(rule.activity.application).checkActivities(true)
        rule.tap("developer@mail.example")
        rule.show("Иванов Пётр Сергеевич").assertExists()
    }
}
