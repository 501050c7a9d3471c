/*
 * Holds one timestamped reading: numeric values by key (each may be null), trouble codes, and raw
 * strings by key.
 */
package com.norrador.elmscan.domain

data class LiveSnapshot(
    val timestamp: Long = System.currentTimeMillis(),
    val values: Map<String, Double?> = emptyMap(),
    val dtc: List<String> = emptyList(),
    val raw: Map<String, String> = emptyMap()
)
