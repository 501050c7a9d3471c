/*
 * Renders the Bluetooth section of a lazy list: a title with the counts of paired and found
 * devices, a panel holding ConnectionScreenContent, and spacing around them. The class only keeps
 * the state holders, launchers, regex, scope and view model its caller hands in, and passes each
 * of them on to ConnectionScreenContent unchanged. As a result, all device lists and scan flags
 * belong to the caller, and this item only reads them.
 */
package com.norrador.elmscan.ui.screens

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norrador.elmscan.ui.ElmViewModel
import com.norrador.elmscan.ui.UiState
import com.norrador.elmscan.ui.components.Panel
import com.norrador.elmscan.ui.components.SectionTitle
import kotlinx.coroutines.CoroutineScope

/**
 * The device lists, scan time and flags are MutableState, so any write to them by the code they
 * are shared with triggers recomposition of whatever reads them here.
 */
internal class BluetoothSectionItem(
    private val paired: MutableState<List<BluetoothDevice>>,
    private val found: MutableState<List<BluetoothDevice>>,
    private val adapter: BluetoothAdapter?,
    private val connectPermissions: Array<String>,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val allPermissions: Array<String>,
    private val enableLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val vm: ElmViewModel,
    private val scanPermissions: Array<String>,
    private val permissionMessage: MutableState<String?>,
    private val lastScanAt: MutableState<Long?>,
    private val discovering: MutableState<Boolean>,
    private val scanDenied: MutableState<Boolean>,
    private val showAllFound: MutableState<Boolean>,
    private val obdNameRegex: Regex,
    private val state: UiState,
    private val scope: CoroutineScope,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // Reading paired.value and found.value here subscribes the title to both states. For
        // example, 2 paired and 5 found devices give "2 сопряжено · 5 найдено".
        SectionTitle("Bluetooth", "${paired.value.size} сопряжено · ${found.value.size} найдено")
        Spacer(Modifier.height(8.dp))
        // Content() runs inside Panel's content lambda, so the whole connection UI is drawn within
        // the panel.
        Panel {
            // Arguments are positional, in ConnectionScreenContent's parameter order, which differs
            // from this constructor's.
            ConnectionScreenContent(
                adapter,
                connectPermissions,
                scanPermissions,
                allPermissions,
                permissionLauncher,
                enableLauncher,
                context,
                vm,
                state,
                paired,
                found,
                lastScanAt,
                showAllFound,
                discovering,
                permissionMessage,
                scanDenied,
                obdNameRegex,
                scope,
            ).Content()
        }
        // 12 dp after the panel separates this section from the next list item, against 8 dp
        // between the title and the panel.
        Spacer(Modifier.height(12.dp))
    }
}
