package com.norrador.elmscan.domain

/** Результат отдельной системы автомобиля. */
data class SystemResult(
    val name: String,
    val value: String = "—",
    val state: ScanState = ScanState.PENDING,
)
