package com.norrador.elmscan.data

import com.norrador.elmscan.domain.Priority

/**
 * Immutable record; equals and copy() cover all seven fields.
 */
data class DtcInfo(
    val description: String,
    val system: String,
    val reason: String,
    val action: String,
    val priority: Priority,
    val costRub: Int,
    val minutes: Int,
)
