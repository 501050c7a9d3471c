/*
 * Lists the data sources (none, demo, or ELM327 over Bluetooth or Wi-Fi), each mapped to a Russian
 * display label.
 */
package com.norrador.elmscan.domain

enum class ConnectionType {
    NONE,
    DEMO,
    BLUETOOTH,
    WIFI;

    val label: String
        get() = when (this) {
            NONE -> "Нет подключения"
            DEMO -> "Демо-режим"
            BLUETOOTH -> "ELM327 · Bluetooth"
            WIFI -> "ELM327 · Wi-Fi"
        }
}
