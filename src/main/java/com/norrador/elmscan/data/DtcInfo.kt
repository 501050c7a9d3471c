/*
 * Immutable value holding text descriptions together with a Priority severity, an average cost and
 * labor minutes.
 */
package com.norrador.elmscan.data

import com.norrador.elmscan.domain.Priority

data class DtcInfo(
    val title: String,
    val system: String,
    val cause: String,
    val diagnosis: String,
    val severity: Priority,
    val avgCostRub: Int,
    val laborMinutes: Int,
)
