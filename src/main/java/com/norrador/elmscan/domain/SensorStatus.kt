/*
 * Status levels that ParameterDef.statusOf assigns; UNKNOWN means a null reading.
 */
package com.norrador.elmscan.domain

enum class SensorStatus { GOOD, WARN, CRITICAL, UNKNOWN }
