/*
 * Turns a per-parameter content-type function into an index-based one, reading each parameter from
 * items.
 */
package com.norrador.elmscan.ui.screens

import com.norrador.elmscan.domain.ParameterDef

class SensorItemTypeAt(
    private val contentType: (ParameterDef) -> Any?,
    private val items: List<ParameterDef>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
