/*
 * Draws the Bluetooth connection panel of a Compose screen from state it is handed rather than
 * owns: every list, flag and message is a MutableState passed into the constructor, so writes made
 * here recompose whoever else reads them, and writes made elsewhere show up here. Content picks
 * one of three views: no adapter, missing connect permission, or the full panel. The full panel
 * lists paired devices with a connect action, then devices from the last scan with paired
 * addresses removed and, unless the switch is on, a name filter applied. Discovery is not run
 * here; the scan button only resets results and flips discovering.
 */
package com.norrador.elmscan.ui.screens

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrador.elmscan.ui.ElmViewModel
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.theme.Cyan
import com.norrador.elmscan.ui.theme.MutedLight
import com.norrador.elmscan.ui.theme.Red
import com.norrador.elmscan.ui.theme.Teal
import kotlinx.coroutines.CoroutineScope

/**
 * Holds only references passed in through the constructor and keeps no state of its own, so the
 * values shown on screen live in the MutableState holders owned by the caller.
 */
internal class ConnectionScreenContent(
    private val adapter: BluetoothAdapter?,
    private val connectPermissions: Array<String>,
    private val scanPermissions: Array<String>,
    private val allPermissions: Array<String>,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val enableLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val vm: ElmViewModel,
    private val uiState: UiState,
    private val paired: MutableState<List<BluetoothDevice>>,
    private val found: MutableState<List<BluetoothDevice>>,
    private val lastScanAt: MutableState<Long?>,
    private val showAllFound: MutableState<Boolean>,
    private val discovering: MutableState<Boolean>,
    private val permissionMessage: MutableState<String?>,
    private val scanDenied: MutableState<Boolean>,
    private val obdNameRegex: Regex,
    private val scope: CoroutineScope,
) {
    @Composable
    fun Content() {
        // The null check comes first so that adapter is smart-cast to non-null in the else branch,
        // which is what lets it be passed to Contents without a cast.
        when {
            adapter == null -> {
                Text("На устройстве нет Bluetooth-адаптера", color = MutedLight, fontSize = 12.sp)
            }

            // Only the connect permissions gate this view, but the button requests allPermissions,
            // so the scan permissions are asked for in the same prompt.
            !granted(context, connectPermissions) -> {
                Text(
                    "Нужно разрешение на Bluetooth. Без него список сопряжённых устройств недоступен.",
                    color = MutedLight,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = { permissionLauncher.launch(allPermissions) },
                    colors = ButtonDefaults.buttonColors(containerColor = Teal)
                ) { Text("Разрешить Bluetooth") }
            }

            else -> Contents(adapter)
        }
    }

    @Composable
    private fun Contents(adapter: BluetoothAdapter) {
        Row(verticalAlignment = Alignment.Top) {
            // refreshPaired receives permissionMessage and paired, so both a refreshed list and
            // any permission text it sets appear through the state read further down.
            OutlinedButton(
                onClick = {
                    refreshPaired(vm, adapter, connectPermissions, scanPermissions, context, permissionMessage, paired)
                },
                modifier = Modifier.weight(1f)
            ) { Text("Обновить список сопряжённых") }
            Spacer(Modifier.width(8.dp))
            // This click only resets the list and timestamp and flips the flag; starting or
            // stopping the scan itself is left to whoever watches discovering. The reset runs on
            // start only, so a stopped scan keeps what it found.
            OutlinedButton(
                onClick = {
                    // Сброс «найденных» и таймера перед новым сканом.
                    if (!discovering.value) {
                        found.value = emptyList()
                        // The timestamp is taken when the scan starts, so the found-devices header
                        // shows when the search began rather than when it ended.
                        lastScanAt.value = System.currentTimeMillis()
                    }
                    discovering.value = !discovering.value
                },
                modifier = Modifier.weight(1f),
                enabled = granted(context, scanPermissions) && adapter.isEnabled,
            ) {
                Text(if (discovering.value) "Остановить" else "Найти доступные")
            }
        }
        // scanDenied is only read here; whatever sets it lives outside this class.
        if (scanDenied.value) {
            Spacer(Modifier.height(6.dp))
            Text(
                "Поиск новых недоступен — разрешите Bluetooth Scan / местоположение.",
                color = Red,
                fontSize = 10.sp
            )
        }
        if (discovering.value) {
            Spacer(Modifier.height(6.dp))
            Text("Поиск идёт до 12 секунд…", color = Cyan, fontSize = 10.sp)
        }
        val msg = permissionMessage.value
        if (msg != null) {
            Spacer(Modifier.height(6.dp))
            Text(msg, color = Red, fontSize = 10.sp)
        }
        // isEnabled is read straight from the adapter during composition, so this button and the
        // scan button's enabled flag reflect the adapter as of the last recomposition. The result
        // of the enable request goes to whoever created enableLauncher.
        if (!adapter.isEnabled) {
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { enableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Teal)
            ) { Text("Включить Bluetooth") }
        }

        Spacer(Modifier.height(8.dp))

        // Найденные без уже сопряжённых; без «Показать все» остаются только
        // устройства, имя которых похоже на ELM-адаптер.
        val pairedAddresses = paired.value.map { it.address }.toSet()
        // Example: found holds A, B and C, and B is also paired, so foundFiltered is A and C. If
        // only C matches obdNameRegex with the switch off, visible is just C and the header shows
        // 1/2.
        val foundFiltered = found.value.filter { it.address !in pairedAddresses }
        // visible is always a subset of foundFiltered, so the header reads visible/total, for
        // example 1/3.
        val visible = if (showAllFound.value) foundFiltered
        else foundFiltered.filter { isLikelyElm(obdNameRegex, it) }

        Text(
            "Сопряжено с телефоном (${paired.value.size})",
            color = Teal,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))
        if (paired.value.isEmpty()) {
            Text(
                "Нет сопряжённых устройств. Сопрягите ELM327 в настройках Bluetooth.",
                color = MutedLight,
                fontSize = 10.sp
            )
        } else {
            // Each paired row gets its own ConnectClickAction bound to that device, together with
            // the permission launcher, scope and discovering state.
            paired.value.forEach { device ->
                BluetoothDeviceRow(
                    device = device,
                    paired = true,
                    bluetoothEnabled = adapter.isEnabled,
                    state = uiState,
                    onConnect = ConnectClickAction(connectPermissions, permissionLauncher, scope, context, discovering, vm, adapter, device),
                    onPair = { openBluetoothSettings(context) },
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        // lastScanAt is null before the first scan and after clearFound, so formatTime must accept
        // null.
        Text(
            "Найдено при последнем поиске (${visible.size}/${foundFiltered.size}) · ${formatTime(lastScanAt.value)}",
            color = Cyan,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = showAllFound.value, onCheckedChange = { showAllFound.value = it })
            Spacer(Modifier.width(8.dp))
            Text("Показать все Bluetooth-устройства", modifier = Modifier.weight(1f), color = MutedLight, fontSize = 10.sp)
            TextButton(onClick = { clearFound() }) { Text("Очистить") }
        }
        Text(
            "По умолчанию показываются только устройства с именами ELM/OBD/V-Gate. " +
                    "Остальные могут быть вне зоны — включите переключатель для полного списка.",
            color = MutedLight,
            fontSize = 10.sp,
        )
        Spacer(Modifier.height(6.dp))
        // The two messages tell apart a search that found nothing from one whose results were all
        // hidden by the name filter.
        if (visible.isEmpty()) {
            Text(
                if (foundFiltered.isEmpty())
                    "Нажмите «Найти», чтобы выполнить поиск."
                else
                    "Подходящих устройств не найдено. Включите «Показать все».",
                color = MutedLight,
                fontSize = 10.sp,
            )
        } else {
            // Found rows always get bluetoothEnabled false and an empty onConnect, so the only
            // action offered for an unpaired device is opening the system Bluetooth settings.
            visible.forEach { device ->
                BluetoothDeviceRow(
                    device = device,
                    paired = false,
                    bluetoothEnabled = false, // найденные на этом адаптере ещё не сопряжены — Connect невозможен
                    state = uiState,
                    onConnect = {},
                    onPair = { openBluetoothSettings(context) },
                )
            }
        }
    }

    /** Очистить все результаты сканирования. */
    private fun clearFound() {
        // Unlike starting a scan, which stamps the current time, clearing sets the timestamp back
        // to null. discovering is left as it is, so clearing does not stop a running scan.
        found.value = emptyList()
        lastScanAt.value = null
        vm.logConnection("Найденные устройства очищены")
    }
}
