/*
 * Fetches the supported PID set straight from the client.
 */
package com.norrador.elmscan.ui

internal suspend fun ElmViewModel.supportedPids(): Set<String> = client.supportedPids()
