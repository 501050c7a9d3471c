/*
 * Wraps one Wi-Fi connection attempt as a suspend call: it reads the host state when invoked,
 * trims it, and passes it to connectWifiAttempt with the fixed port and view model.
 */
package com.norrador.elmscan.ui.screens

import androidx.compose.runtime.MutableState
import com.norrador.elmscan.ui.ElmViewModel
import com.norrador.elmscan.ui.connectWifiAttempt

internal class ConnectWifiCoroutine(
    private val vm: ElmViewModel,
    private val port: Int,
    private val host: MutableState<String>,
) {
    suspend fun invoke() {
        connectWifiAttempt(host.value.trim(), port, vm)
    }
}
