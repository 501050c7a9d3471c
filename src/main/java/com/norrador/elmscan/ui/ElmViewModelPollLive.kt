/*
 * Hands the current live snapshot to the client for a fresh poll.
 */
package com.norrador.elmscan.ui

import com.norrador.elmscan.domain.LiveSnapshot

internal suspend fun ElmViewModel.pollLive(current: LiveSnapshot): LiveSnapshot = client.pollLive(current)
