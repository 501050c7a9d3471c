/*
 * Scored diagnosis with findings, system states, risks and maintenance advice.
 */
package com.norrador.elmscan.domain

data class Verdict(
    val score: Int,
    val title: String,
    val summary: String,
    val findings: List<Finding>,
    val systems: List<SystemResult>,
    val risks: List<String>,
    val maintenance: List<String>,
) {
    /**
     * Totals recompute on each access; empty findings sum to zero.
     */
    val totalCost get() = findings.sumOf { it.costRub }
    val totalMinutes get() = findings.sumOf { it.minutes }
}
