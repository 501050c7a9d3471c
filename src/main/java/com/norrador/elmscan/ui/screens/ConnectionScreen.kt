/*
 * Builds the screen for connecting to the adapter. It picks the Bluetooth adapter and the
 * permission sets for the running Android version, keeps the screen's state in remembered
 * MutableState holders, and passes those holders to section composables that fill a lazy list. On
 * first composition, and after a permission or settings result, refreshPaired re-reads the bonded
 * devices. Setting isDiscovering to true registers a broadcast receiver and starts discovery; a
 * second effect clears the flag after a timeout, which disposes the receiver and cancels
 * discovery. Device rows take their status from UiState by matching the device address against the
 * connection target.
 */
package com.norrador.elmscan.ui.screens

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.norrador.elmscan.domain.ConnectionType
import com.norrador.elmscan.ui.ConnectionStage
import com.norrador.elmscan.ui.ElmViewModel
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.theme.cyan
import com.norrador.elmscan.ui.theme.mutedLight
import com.norrador.elmscan.ui.theme.red
import com.norrador.elmscan.ui.theme.teal
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds all of the screen's state. Every holder is remembered, so it survives recomposition but
 * resets when the screen leaves composition. Sections receive the holders themselves, not their
 * values, so they can both read and write them.
 */
@Composable
fun ConnectionScreen(
    state: UiState,
    vm: ElmViewModel,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // From API 31 the adapter comes from BluetoothManager, and earlier versions use the deprecated
    // static getter. Either way the result can be null on hardware without Bluetooth, and
    // refreshPaired reports that case.
    val bluetoothAdapter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.getSystemService(BluetoothManager::class.java)?.adapter
    } else {
        @Suppress("DEPRECATION") BluetoothAdapter.getDefaultAdapter()
    }
    val paired = remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    val discovered = remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    val isDiscovering = remember { mutableStateOf(false) }
    val permissionError = remember { mutableStateOf<String?>(null) }
    val permissionDenied = remember { mutableStateOf(false) }
    val lastScanAt = remember { mutableStateOf<Long?>(null) }
    val showAllFound = remember { mutableStateOf(false) }
    val host = remember { mutableStateOf("192.168.0.10") }
    val portText = remember { mutableStateOf("35000") }
    val protocolMenuExpanded = remember { mutableStateOf(false) }
    val selectedFaq = remember { mutableStateOf<Int?>(null) }
    // The permissions depend on the API level. From 31 they are the runtime BLUETOOTH_CONNECT and
    // BLUETOOTH_SCAN. Before that they are BLUETOOTH for connecting, plus BLUETOOTH_ADMIN and fine
    // location for scanning.
    val connectPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.BLUETOOTH)
    }
    val scanPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN)
    } else {
        arrayOf(
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }
    // Merges both sets so they can be requested together. The sets shown share no entry on either
    // branch, so distinct changes nothing today.
    val permissions = (connectPermissions + scanPermissions).distinct().toTypedArray()
    // Binds the screen's holders to the top-level refreshPaired, so launchers and effects can call
    // it with no arguments.
    val refreshPaired = {
        refreshPaired(vm, bluetoothAdapter, connectPermissions, scanPermissions, context, permissionError, paired)
    }
    // The grant results are ignored and the callback re-checks the permissions itself, so a
    // partial grant is reflected in both the list and the denied flag.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        refreshPaired()
        permissionDenied.value = granted(context, scanPermissions).not()
    }
    // The paired list is re-read whatever the settings activity returns, since the user may have
    // turned Bluetooth on or bonded a device there.
    val bluetoothSettingsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { refreshPaired() }
    // Runs once each time the screen enters composition, so the list and the denied flag are
    // filled before any user action.
    LaunchedEffect(Unit) {
        refreshPaired()
        permissionDenied.value = granted(context, scanPermissions).not()
    }
    // Keyed on the discovering flag, so each change disposes the previous effect (unregistering
    // its receiver and cancelling discovery) and runs this block again. Discovery starts only when
    // the flag is true, the adapter is enabled and the scan permissions are granted. Otherwise
    // nothing is registered, and a true flag stays true until the timeout effect clears it.
    DisposableEffect(isDiscovering.value) {
        if (isDiscovering.value && bluetoothAdapter?.isEnabled == true && granted(context, scanPermissions)) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(receiverContext: Context, intent: Intent) {
                    when (intent.action) {
                        // A device is appended only if its address is not listed yet, because
                        // ACTION_FOUND can repeat for the same device. The list is replaced rather
                        // than mutated, so Compose sees the change.
                        BluetoothDevice.ACTION_FOUND -> {
                            @Suppress("DEPRECATION")
                            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                            if (discovered.value.none { it.address == device.address }) {
                                discovered.value = discovered.value + device
                                vm.logConnection("Найдено устройство: ${device.address}")
                            }
                        }
                        // When the system ends the scan, clearing the flag disposes this effect.
                        BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> isDiscovering.value = false
                    }
                }
            }
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            }
            // The receiver is registered before discovery starts, so broadcasts sent right after
            // the start are not missed.
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
            // startDiscovery can throw when a permission is missing, and runCatching turns that
            // into false. A false result is handled like a refusal: the denied flag is set and
            // discovering is cleared, which re-runs this effect into its empty branch.
            val started = runCatching { bluetoothAdapter.startDiscovery() }.getOrDefault(false)
            if (!started) {
                permissionDenied.value = true
                isDiscovering.value = false
                vm.logConnection("Не удалось запустить поиск — проверьте разрешение Bluetooth Scan")
            } else {
                vm.logConnection("Поиск Bluetooth запущен")
            }
            // Both calls are guarded, so disposing after a failed start or a revoked permission
            // does not throw.
            onDispose {
                runCatching { context.unregisterReceiver(receiver) }
                runCatching { bluetoothAdapter.cancelDiscovery() }
            }
        } else {
            onDispose { }
        }
    }
    // Discovery is stopped after a fixed timeout
    LaunchedEffect(isDiscovering.value) {
        // Clearing the flag changes the key and cancels this coroutine. If discovery finishes
        // first, the same key change cancels the pending delay, so a stale timeout never fires
        // into a later scan.
        if (isDiscovering.value) {
            delay(12_000)
            isDiscovering.value = false
        }
    }
    // The match is case-insensitive and anywhere in the name, as used by isLikelyElm. For example,
    // "OBDII Adapter" matches through "obd".
    val likelyElm = remember { Regex("(?i)(elm|obd|vgate|v-gate|iobd|scan|diagnos|elscan)") }
    // Each pair is a protocol key and the label shown for it; the list is handed to
    // ProtocolSection.
    val protocols = listOf(
        "AUTO" to "Автоопределение",
        "CAN11_500" to "CAN 11 bit · 500 kbps",
        "CAN29_500" to "CAN 29 bit · 500 kbps",
        "KWP" to "ISO 14230-4 KWP",
        "ISO9141" to "ISO 9141-2",
        "J1850_PWM" to "SAE J1850 PWM",
        "J1850_VPW" to "SAE J1850 VPW"
    )
    // Question and answer pairs. Each becomes its own lazy item that receives its index and the
    // shared selectedFaq holder.
    val faq = listOf(
        "Нужен ли дорогой сканер вместо ELM327?" to "Нет. Достаточно обычного адаптера ELM327 (v1.5 и выше) с Bluetooth или Wi-Fi. ELMscan сам запросит нужные параметры и интерпретирует их.",
        "Работает ли без интернета?" to "Да. База протоколов, эталонные диапазоны и логика вердиктов хранятся локально. Интернет нужен только для обновлений и отправки отчёта.",
        "Поддерживаются ли дизели и гибриды?" to "Поддерживаются все распространённые протоколы OBD-II/EOBD: CAN, KWP, ISO 9141, J1850. Для гибридов дополнительно доступны данные по энергосистеме.",
        "Можно ли использовать в сервисе с несколькими мастерами?" to "Да. История диагностик хранится по автомобилям, отчёты доступны каждому сотруднику, а админ видит загрузку и повторяемость работ.",
        "Заменяет ли это профессиональную диагностику?" to "ELMscan закрывает до 80% типовых ситуаций и даёт точный вектор поиска. Для сложных неисправностей остаётся углублённая диагностика на стенде — но вы уже будете знать, куда смотреть."
    )

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp)
    ) {
        item {
            ConnectionBackHeader(onBack)
        }
        // ConnectionScreenItem returns a function, which is invoked here with the item's scope as
        // its receiver.
        item { ConnectionScreenItem(state = state, vm = vm, found = discovered, lastScanAt = lastScanAt).invoke(this) }
        item {
            BluetoothSectionItem(
                discovering = isDiscovering,
                paired = paired,
                adapter = bluetoothAdapter,
                connectPermissions = connectPermissions,
                permissionLauncher = permissionLauncher,
                scanPermissions = scanPermissions,
                enableLauncher = bluetoothSettingsLauncher,
                context = context,
                vm = vm,
                allPermissions = permissions,
                permissionMessage = permissionError,
                found = discovered,
                scanDenied = permissionDenied,
                lastScanAt = lastScanAt,
                showAllFound = showAllFound,
                obdNameRegex = likelyElm,
                state = state,
                scope = coroutineScope
            ).invoke(this)
        }
        item { WifiSectionItem(scope = coroutineScope, vm = vm, host = host, port = portText).invoke(this) }
        item { ConnectionLogSection(state = state, context = context, model = vm) }
        item {
            ProtocolSection(
                protocolOpen = protocolMenuExpanded,
                protocols = protocols,
                state = state,
                vm = vm
            )
        }
        item { CarSection(state = state, vm = vm) }
        item { ConnectionTroubleshootSection(state = state, model = vm) }
        item { ConnectionToolsSection(context = context) }
        item { FaqHeaderItem() }
        faq.forEachIndexed { index, (question, answer) ->
            item { FaqItem(index, selectedFaq, answer, question) }
        }
        item { AdminNoteCard() }
    }
}

/**
 * Shows one device with a trailing status or action chosen from UiState and the paired and enabled
 * flags.
 */
@Composable
internal fun BluetoothDeviceRow(
    device: BluetoothDevice,
    paired: Boolean,
    bluetoothEnabled: Boolean,
    state: UiState,
    onConnect: () -> Unit,
    onPair: () -> Unit
) {
    // Reading device.name can fail without the connect permission. A failure, a null name or a
    // blank name all fall back to the placeholder label.
    val name = runCatching { device.name }.getOrNull().orEmpty().ifBlank { "Устройство без имени" }
    val active = state.connectionTarget == device.address
    // Connected requires this device to be the target, the stage to be CONNECTED and the transport
    // to be Bluetooth. A Wi-Fi connection whose target string happens to match therefore does not
    // show as connected here.
    val connected = active && state.stage == ConnectionStage.CONNECTED && state.connection == ConnectionType.BLUETOOTH
    // INITIALIZING also counts as connecting, so the row keeps showing progress text until the
    // stage reaches CONNECTED.
    val connecting = active && (state.stage == ConnectionStage.CONNECTING || state.stage == ConnectionStage.INITIALIZING)
    val error = state.deviceErrors[device.address]
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Bluetooth, null, tint = if (connected) teal else cyan)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(name, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                Text("MAC ${device.address} · ${if (paired) "сопряжено" else "не сопряжено"}", color = mutedLight, fontSize = 10.sp)
            }
            when {
                // The first matching branch wins. For example, an idle paired device with
                // Bluetooth off shows the warning instead of the connect button. An unpaired
                // device always gets the pair button, even with Bluetooth off.
                connected -> Text("✓ Подключено", color = teal, fontSize = 11.sp)
                // The status text is cut to at most 34 characters.
                connecting -> Text(state.statusText.take(34), color = cyan, fontSize = 10.sp)
                paired && !bluetoothEnabled -> Text("BT выключен", color = red, fontSize = 10.sp)
                paired -> TextButton(onConnect) { Text("Подключить") }
                else -> TextButton(onPair) { Text("Сопрячь") }
            }
        }
        if (error != null) {
            Spacer(Modifier.height(4.dp))
            Text(error, color = red, fontSize = 10.sp)
        }
    }
}

/**
 * Returns true only if every listed permission is granted; an empty array yields true.
 */
internal fun granted(context: Context, permissions: Array<String>): Boolean =
    permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

/**
 * The name is read the same way as in the row. An unreadable or null name becomes empty and never
 * matches.
 */
internal fun isLikelyElm(regex: Regex, device: BluetoothDevice): Boolean {
    val name = runCatching { device.name }.getOrNull().orEmpty()
    return regex.containsMatchIn(name)
}

/**
 * A null value gives a dash. Otherwise the time is shown as hours, minutes and seconds in the
 * device's default time zone.
 */
internal fun formatTime(value: Long?): String =
    value?.let { SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(it)) } ?: "—"

internal fun openBluetoothSettings(context: Context) {
    // NEW_TASK is added so the call also works from a context that is not an Activity.
    context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Re-reads the bonded devices into paired, or says in permissionError why they cannot be listed.
 */
internal fun refreshPaired(
    vm: ElmViewModel,
    bluetoothAdapter: BluetoothAdapter?,
    connectPermissions: Array<String>,
    scanPermissions: Array<String>,
    context: Context,
    permissionError: MutableState<String?>,
    paired: MutableState<List<BluetoothDevice>>,
) {
    // Logs the adapter state (null when there is no adapter) and both permission checks before
    // branching.
    vm.logConnection("Проверка Bluetooth: адаптер=${bluetoothAdapter?.isEnabled}, разрешение подключения=${granted(context, connectPermissions)}, поиск=${granted(context, scanPermissions)}")
    // The checks run in order: no adapter, then no connect permission, and each of those clears
    // the list. Only after both pass is the bonded set read.
    if (bluetoothAdapter == null) {
        permissionError.value = "На устройстве нет Bluetooth-адаптера"
        paired.value = emptyList()
    } else if (!granted(context, connectPermissions)) {
        permissionError.value = "Нет разрешения на подключение по Bluetooth"
        paired.value = emptyList()
    } else {
        // With Bluetooth off, bonded devices are still listed but an error message is set; with it
        // enabled, the message is cleared.
        permissionError.value = if (bluetoothAdapter.isEnabled) null else "Bluetooth выключен — подключение недоступно"
        // Any exception while reading the bonded set yields an empty list instead of propagating.
        paired.value = runCatching { bluetoothAdapter.bondedDevices.toList() }.getOrDefault(emptyList())
        vm.logConnection("Сопряжённых устройств: ${paired.value.size}")
    }
}
