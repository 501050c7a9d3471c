package com.norrador.elmscan.ui.screens

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.norrador.elmscan.ui.ElmViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Captures everything a connect click needs, so calling it runs handleConnectClick with these
 * values.
 */
private class ConnectClickAction(
    val permissions: Array<String>,
    val launcher: ManagedActivityResultLauncher<*, *>,
    val scope: CoroutineScope,
    val context: Context,
    val state: MutableState<*>,
    val model: ElmViewModel,
    val adapter: BluetoothAdapter,
    val device: BluetoothDevice
) : () -> Unit {
    override fun invoke() {
        handleConnectClick(
            permissions = permissions,
            launcher = launcher,
            scope = scope,
            context = context,
            state = state,
            model = model,
            adapter = adapter,
            device = device
        )
    }
}
