/*
 * Turns a connect click on one Bluetooth device into either a permission request or a delayed
 * connection attempt. ConnectClickAction captures everything the click needs, so it can be passed
 * wherever a plain () -> Unit callback is expected. Invoking it forwards to handleConnectClick,
 * which checks permissions first and only then clears the discovering flag and launches
 * connectAfterDelay in the given scope.
 */
package com.norrador.elmscan.ui.screens

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.norrador.elmscan.ui.ElmViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConnectClickAction(
    val permissions: Array<String>,
    val launcher: ManagedActivityResultLauncher<Array<String>, *>,
    val scope: CoroutineScope,
    val context: Context,
    val discovering: MutableState<Boolean>,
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
            discovering = discovering,
            model = model,
            adapter = adapter,
            device = device
        )
    }
}

/**
 * Asks for the connect permission when it is missing; otherwise stops discovery and starts
 * the full Bluetooth connection flow.
 */
private fun handleConnectClick(
    permissions: Array<String>,
    launcher: ManagedActivityResultLauncher<Array<String>, *>,
    scope: CoroutineScope,
    context: Context,
    discovering: MutableState<Boolean>,
    model: ElmViewModel,
    adapter: BluetoothAdapter,
    device: BluetoothDevice,
) {
    // With permissions missing, this click only launches the request and returns without changing
    // discovery or connecting.
    if (!granted(context, permissions)) {
        launcher.launch(permissions)
        return
    }
    discovering.value = false
    // The coroutine belongs to scope, so cancelling that scope during the 200 ms pause skips the
    // attempt.
    scope.launch { connectAfterDelay(model, adapter, device) }
}
