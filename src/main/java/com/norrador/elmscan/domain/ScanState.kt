package com.norrador.elmscan.domain

/** Состояние диагностики. */
enum class ScanState { PENDING, SCANNING, OK, WARN, CRITICAL }
