/*
 * Defines the adapter connection stages, each with a Russian label for display.
 */
package com.norrador.elmscan.ui

enum class ConnectionStage(val label: String) {
    IDLE("Нет подключения"),
    CONNECTING("Подключение"),
    INITIALIZING("Настройка адаптера"),
    CONNECTED("Подключено"),
    FAILED("Ошибка подключения"),
}
