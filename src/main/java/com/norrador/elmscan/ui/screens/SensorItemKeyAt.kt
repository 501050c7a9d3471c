/*
 * Turns a per-parameter key function into an index-based one by looking each index up in items.
 */
package com.norrador.elmscan.ui.screens

import com.norrador.elmscan.domain.ParameterDef

class SensorItemKeyAt(
    private val key: (ParameterDef) -> Any,
    private val items: List<ParameterDef>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
