/*
 * Waits 200 ms on the calling coroutine, then hands the device, view model and adapter to a single
 * connection attempt.
 */
package com.norrador.elmscan.ui.screens

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.norrador.elmscan.ui.ElmViewModel
import com.norrador.elmscan.ui.connectBluetoothAttempt
import kotlinx.coroutines.delay

internal suspend fun connectAfterDelay(
    model: ElmViewModel,
    adapter: BluetoothAdapter,
    device: BluetoothDevice
) {
    delay(200)
    connectBluetoothAttempt(device, model, adapter)
}
