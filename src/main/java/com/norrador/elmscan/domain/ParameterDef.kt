package com.norrador.elmscan.domain

/**
 * Описание диагностического параметра: запрос, единица измерения
 * и экспертные пороги (норма/предупреждение/критика).
 */
data class ParameterDef(
    val key: String,            // ключ значения
    val name: String,           // полное название
    val label: String,          // короткое название
    val unit: String,           // единица измерения
    val group: String,          // группа параметров
    val min: Double,            // границы шкалы
    val max: Double,
    val warnLow: Double? = null,
    val warnHigh: Double? = null,
    val critLow: Double? = null,
    val critHigh: Double? = null,
    val digits: Int = 0,
    val pid: String? = null,
) {
    /** Определить статус значения по экспертным порогам. */
    fun statusOf(value: Double?): SensorStatus = when {
        value == null -> SensorStatus.UNKNOWN
        // Critical checks run first, so a value past both thresholds reports CRITICAL. Critical
        // bounds are inclusive: with critLow 10, value 10 is CRITICAL.
        critLow != null && value <= critLow -> SensorStatus.CRITICAL
        critHigh != null && value >= critHigh -> SensorStatus.CRITICAL
        // Warning bounds are exclusive: a value equal to warnLow is GOOD.
        warnLow != null && value < warnLow -> SensorStatus.WARN
        warnHigh != null && value > warnHigh -> SensorStatus.WARN
        else -> SensorStatus.GOOD
    }
}
