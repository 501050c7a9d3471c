/*
 * A content-type function that returns null for every item.
 */
package com.norrador.elmscan.ui.screens

object SensorItemNoType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
