package com.norrador.elmscan.ui

/** Sends the clear-DTC request through the client and returns the adapter's answer. */
suspend fun clearDtcAnswer(model: ElmViewModel): String = model.client.clearDtc()
