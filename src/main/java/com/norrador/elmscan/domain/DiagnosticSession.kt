/*
 * Records one diagnostic run: the car, connection source, protocol, score, verdict, per-system
 * results, findings and live snapshots.
 */
package com.norrador.elmscan.domain

data class DiagnosticSession(
    val id: String,
    val startedAt: Long,
    val carName: String,
    val vin: String,
    val source: ConnectionType,
    val protocol: String,
    val score: Int,
    val verdictTitle: String,
    val summary: String,
    val systems: List<SystemResult>,
    val findings: List<Finding>,
    val snapshot: LiveSnapshot,
    val samples: List<LiveSnapshot> = emptyList()
) {
    /**
     * Both totals are recomputed from findings on every read, so an empty findings list gives 0
     * cost and 0 minutes.
     */
    val cost: Int get() = findings.sumOf { it.costRub }
    val minutes: Int get() = findings.sumOf { it.minutes }
}
