/*
 * Calls readDtc, reads the snapshot for the supported PIDs, then stores the VIN unless the reply
 * starts with "VIN".
 */
package com.norrador.elmscan.ui

import com.norrador.elmscan.domain.LiveSnapshot

internal suspend fun ElmViewModel.readSnapshot(supported: Set<String>): LiveSnapshot {
    client.readDtc()
    val snapshot = client.readSnapshot(supported)
    val vinResponse = client.readVin()
    if (!vinResponse.startsWith("VIN")) setVin(vinResponse)
    return snapshot
}
