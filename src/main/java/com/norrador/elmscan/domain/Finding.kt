/*
 * One detected problem with its fix, priority, system, and estimated cost in rubles and time in
 * minutes.
 */
package com.norrador.elmscan.domain

data class Finding(
    val title: String,
    val reason: String,
    val action: String,
    val priority: Priority,
    val system: String,
    val costRub: Int,
    val minutes: Int
)
