package com.norrador.elmscan.ui.screens

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.norrador.elmscan.ui.ElmViewModel
import kotlinx.coroutines.delay

private suspend fun connectAfterDelay(
    model: ElmViewModel,
    adapter: BluetoothAdapter,
    device: BluetoothDevice
) {
    // Waits 200 ms before connecting. If the coroutine is cancelled during the wait, the connect
    // never runs.
    delay(200)
    model.connectBluetooth(adapter, device)
}
